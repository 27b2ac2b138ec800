/*
 * Extends the validator source with a swappable current bill, per-bill error messages and entry
 * row editing. Its default method flattens the period-column entry into the adjustment detail
 * entry that AdjustBillConvertor reads.
 */
package kd.epm.eb.business.adjust.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * 批量操作时的调整单校验来源：逐张单据设为当前单据后校验
 */
public interface IBatchAdjustValidatorSource extends IAdjustValidatorSource {

    /**
     * AbstractAdjustValidator.batchValidate sets this per bill before validating it and sets null
     * when done.
     */
    void setDynObj4Batch(DynamicObject curDataObj);

    DynamicObject getDynObj4Batch();

    void addErrorMessage(ExtendedDataEntity dataEntity, String message);

    void batchCreateNewEntryRow(String entryKey, int rownum);

    void deleteEntryData(String entryKey);

    /**
     * 由分录（entryentity，每个所选期间一组列：adjbudgetperiodN 或 EB 单据的 adjperiodN、adjadjustdataN……）
     * 重建调整明细（adjdetailentity）：每行每个有期间的列一行明细
     */
    default void convertToAdjustEntity(boolean responseChanged) {
        setResponseTheChanged(responseChanged);
        // Cleared first so the running detail index starting at 0 matches the rows created below.
        deleteEntryData(AdjustHelper.ADJ_DETAIL_ENTITY);
        DynamicObjectCollection entries = getEntryEntity(AdjustHelper.ENTRY_ENTITY);
        DynamicInfoCollection periods = getCachePeriodInfo();
        // Runs after the clearing, so a missing entry or period list leaves the detail entry
        // empty.
        if (entries == null || periods == null) {
            return;
        }
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        String periodKey = isEbForm() ? "adjperiod" : "adjbudgetperiod";
        int detailIndex = 0;
        for (int row = 0; row < entries.size(); row++) {
            DynamicObject entry = entries.get(row);
            for (DynamicInfoCollection.InfoObject period : periods.getValues()) {
                // Period order is 1-based, so the first selected period reads column
                // adjbudgetperiod1 (adjperiod1 on EB bills).
                int order = period.getValueByPropName("order");
                Object periodObj = entry.get(periodKey + order);
                // A blank period column adds no detail row, e.g. two entry rows over three periods
                // with one blank column give five details.
                if (periodObj == null) {
                    continue;
                }
                batchCreateNewEntryRow(AdjustHelper.ADJ_DETAIL_ENTITY, 1);
                // Fetches the row just created by the running index, which is only right because
                // the entry was emptied first.
                DynamicObject detail = getEntryRowEntity(AdjustHelper.ADJ_DETAIL_ENTITY, detailIndex++);
                // The zero-based entry row index, read back as the detail's row by
                // AdjustBillConvertor.
                detail.set("row", row);
                detail.set("budgetperiod", periodObj);
                detail.set("entity", entry.get("adjentity"));
                detail.set("account", entry.get("adjaccount"));
                detail.set("metric", entry.get("adjmetric"));
                detail.set("internalcompany", entry.get("adjinternalcompany"));
                if (customDims != null) {
                    for (Object controlKey : customDims.getAllValOfOneProp("controlkey")) {
                        // Copies each adjcustomdimN field to the detail's customdimN field.
                        detail.set(controlKey.toString().substring(3), entry.get(controlKey.toString()));
                    }
                }
                detail.set("groupnum", entry.get("adjgroupnum"));
                // A missing amount is stored as zero, while final data, limit balance and beyond
                // are copied as they are, nulls included.
                detail.set("adjustdata", entry.get("adjadjustdata" + order) == null ? BigDecimal.ZERO : entry.getBigDecimal("adjadjustdata" + order));
                detail.set("finaldata", entry.get("adjfinaldata" + order));
                detail.set("limitbalance", entry.get("adjlimitbalance" + order));
                detail.set("beyond", entry.get("adjbeyond" + order));
            }
        }
    }
}
