/*
 * Builds an AdjustBill from an adjustment bill data package. Each header reference becomes a
 * BasicData of id, number and name, and each row of the adjustment detail entry becomes an
 * AdjustBillDetail. A row's custom dimensions are limited to those of the dataset its account
 * belongs to, as looked up through AdjustHelper. The dataset id is looked up once per account
 * within a call. A custom dimension left empty on a row is filled with that dimension's none
 * member.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 调整单数据包（单据头与调整明细 adjdetailentity）转为 {@link AdjustBill}
 */
public class AdjustBillConvertor {

    /**
     * 明细行的自定义维度只取其科目所在数据集的维度；未填写的取该维度的“无”成员
     */
    public static AdjustBill dynamic2AdjustBill(DynamicObject bill, boolean isActual) {
        AdjustBill adjustBill = new AdjustBill();
        adjustBill.setId(bill.getLong("id"));
        adjustBill.setBillNumber(bill.getString("billno"));
        adjustBill.setBillType(bill.getString("billtype"));
        adjustBill.setActual(isActual);
        adjustBill.setModel(toBasicData(bill.getDynamicObject("model")));
        adjustBill.setBizModel(toBasicData(bill.getDynamicObject("bizmodel")));
        adjustBill.setDataType(toBasicData(bill.getDynamicObject("datatype")));
        adjustBill.setChangeType(toBasicData(bill.getDynamicObject("changetype")));
        adjustBill.setVersion(toBasicData(bill.getDynamicObject("version")));
        adjustBill.setCurrency(toBasicData(bill.getDynamicObject("currency")));
        // The model reference must be filled: toBasicData returns null for a missing one, and
        // getId would then throw.
        Long modelId = adjustBill.getModel().getId();
        // With no business model the custom dimensions come from the whole model, otherwise from
        // the business model; each key is also the field name read from the detail row below.
        Map<String, Dimension> customDims = adjustBill.getBizModel() == null ? AdjustHelper.getCustomDimsByModel(modelId)
                : AdjustHelper.getCustomDimsByBizModel(modelId, adjustBill.getBizModel().getId());
        List<AdjustBillDetail> detailList = new ArrayList<>();
        // Account id to dataset id, so rows sharing an account query AdjustHelper.getDatasetId
        // once; a null account is a valid HashMap key, but a null result is not stored and is
        // looked up again for the next such row.
        Map<Long, Long> datasetIds = new HashMap<>(16);
        for (DynamicObject row : bill.getDynamicObjectCollection(AdjustHelper.ADJ_DETAIL_ENTITY)) {
            AdjustBillDetail detail = new AdjustBillDetail();
            detail.setRow(row.getInt("row"));
            detail.setBudgetPeriod(toBasicData(row.getDynamicObject("budgetperiod")));
            detail.setEntity(toBasicData(row.getDynamicObject("entity")));
            detail.setAccount(toBasicData(row.getDynamicObject("account")));
            detail.setMetric(toBasicData(row.getDynamicObject("metric")));
            detail.setIc(toBasicData(row.getDynamicObject("internalcompany")));
            Long datasetId = datasetIds.computeIfAbsent(detail.getAccount() == null ? null : detail.getAccount().getId(),
                    AdjustHelper::getDatasetId);
            detail.setDatasetId(datasetId);
            List<CustomDim> customDimList = new ArrayList<>();
            // Narrows the model's custom dimensions to the row's dataset; the entry key serves
            // both as the row field read and as the CustomDim's key.
            for (Map.Entry<String, Dimension> entry : AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDims).entrySet()) {
                DynamicObject member = row.getDynamicObject(entry.getKey());
                Dimension dimension = entry.getValue();
                if (member != null) {
                    customDimList.add(new CustomDim(entry.getKey(), dimension.getNumber(), member.getString("number"), member.getString("name")));
                } else {
                    // An unfilled dimension gets its none member, looked up with id 0; if that
                    // member is not found, the none number serves as both number and name.
                    Member none = dimension.getMember(0L, dimension.getNoneNumber());
                    customDimList.add(new CustomDim(entry.getKey(), dimension.getNumber(), dimension.getNoneNumber(),
                            none == null ? dimension.getNoneNumber() : none.getName()));
                }
            }
            detail.setCustomDimList(customDimList);
            detail.setAdjustData(row.getBigDecimal("adjustdata"));
            detail.setSubmitValue(row.getBigDecimal("submitvalue"));
            detail.setGroupNum(row.getString("groupnum"));
            detailList.add(detail);
        }
        adjustBill.setDetailList(detailList);
        return adjustBill;
    }

    /**
     * A missing reference yields null rather than an empty BasicData, which is why the business
     * model is tested for null before use.
     */
    private static BasicData toBasicData(DynamicObject object) {
        return object == null ? null : new BasicData(object.getLong("id"), object.getString("number"), object.getString("name"));
    }
}
