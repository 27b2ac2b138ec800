/*
 * Validates adjustment bills in a fixed order. It checks header completeness, then that entry rows
 * exist, then each row's dimension fields, then internal-company rules unless a model parameter
 * turns them off. Only on submit of a non-EB bill with no earlier errors does it run the detailed
 * checks of AdjustBillValidatorImpl on the bill as converted by AdjustBillConvertor. Subclasses
 * define a complete header and the required row fields, and getInstance picks the subclass from
 * the source. Batch validation makes each bill the source's current data object in turn, so every
 * source read inside validateBill sees that bill.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 调整单校验：单据头是否完整、分录维度是否填写、往来组织的使用，提交时再做明细的业务校验
 */
public abstract class AbstractAdjustValidator {

    /**
     * Shared with batch code that swaps the current bill, so every getValue read depends on which
     * bill is set.
     */
    private final IAdjustValidatorSource source;
    /**
     * Operation key; only AdjustHelper.SUBMIT_BAR lets validateBill reach the detailed business
     * checks.
     */
    private final String operation;

    public AbstractAdjustValidator(IAdjustValidatorSource source, String operation) {
        this.source = source;
        this.operation = operation;
    }

    /**
     * EB 单据用费用预算的校验，其他单据用整单调整的校验
     */
    public static AbstractAdjustValidator getInstance(IAdjustValidatorSource source, String operation) {
        // OverallBudgetAdjustValidator extends ExpenseBudgetAdjustValidator, so both branches
        // share the row dimension checks.
        if (source.isEbForm()) {
            return new ExpenseBudgetAdjustValidator(source, operation);
        }
        return new OverallBudgetAdjustValidator(source, operation);
    }

    /**
     * 单据类型；未填写时为调整单
     */
    public static String getFormType(IAdjustValidatorSource source) {
        Object billType = source.getValue("billtype");
        return billType == null ? EbAdjBillTypeEnum.adjust.getNumber() : billType.toString();
    }

    public IAdjustValidatorSource getSource() {
        return source;
    }

    /**
     * 分录上的维度字段去掉 adj 前缀后的名称：组织、科目、度量，及各自定义维度（customdimN）
     */
    public List<String> getEntityKeys(boolean containCustom) {
        List<String> keys = new ArrayList<>();
        keys.add(SysDimensionEnum.Entity.getNumber());
        keys.add(SysDimensionEnum.Account.getNumber());
        keys.add(SysDimensionEnum.Metric.getNumber());
        DynamicInfoCollection customDims = source.getCustomDimsInfoCache();
        if (containCustom && customDims != null) {
            for (Object controlKey : customDims.getAllValOfOneProp("controlkey")) {
                // Drops the three-character adj prefix of the control key, e.g. adjcustomdim1
                // becomes customdim1.
                keys.add(controlKey.toString().substring(3));
            }
        }
        return keys;
    }

    /**
     * 单据头是否填写完整
     */
    public abstract boolean billHeadOver();

    /**
     * 分录行未填写的维度，名称逐个加上“、”追加到 errorInfo
     */
    public abstract void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum);

    /**
     * 逐张单据设为当前单据并校验，不通过的单据逐条加错误信息
     */
    public void batchValidate(ExtendedDataEntity[] dataEntities) {
        // Only a batch source can swap its current bill; any other source returns without
        // validating anything.
        if (dataEntities == null || !(source instanceof IBatchAdjustValidatorSource)) {
            return;
        }
        IBatchAdjustValidatorSource batchSource = (IBatchAdjustValidatorSource) source;
        // All non-zero bill ids of the batch are gathered first, with unsaved bills (id 0)
        // skipped, and the whole set goes to each bill's on-order check.
        Set<Long> billIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long billId = dataEntity.getDataEntity().getLong("id");
            if (billId != 0L) {
                billIds.add(billId);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Must happen before validateBill, which reads the bill only through the source.
            batchSource.setDynObj4Batch(dataEntity.getDataEntity());
            for (String error : validateBill(batchSource, billIds)) {
                batchSource.addErrorMessage(dataEntity, error);
            }
        }
        // Clears the current bill so the source no longer points at the last bill of the batch.
        batchSource.setDynObj4Batch(null);
    }

    private List<String> validateBill(IBatchAdjustValidatorSource batchSource, Set<Long> billIds) {
        List<String> errors = new ArrayList<>();
        String billNo = String.valueOf(source.getValue("billno"));
        // A header failure returns at once, so a bill gets either the header message or row
        // messages, never both.
        if (!billHeadOver()) {
            errors.add(ResManager.loadResFormat("单据（%1）表头信息未填写完整。", "AbstractAdjustValidator_0", "epm-eb-business", billNo));
            return errors;
        }
        DynamicObjectCollection rows = source.getEntryEntity(AdjustHelper.ENTRY_ENTITY);
        if (rows == null || rows.isEmpty()) {
            errors.add(ResManager.loadResFormat("单据（%1）没有分录数据。", "AbstractAdjustValidator_1", "epm-eb-business", billNo));
            return errors;
        }
        DynamicInfoCollection customDims = source.getCustomDimsInfoCache();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder rowError = new StringBuilder();
            // The index is zero-based here, while the message shows it plus one.
            setErrorInfoForRowDim(rows.get(i), rowError, customDims, i);
            if (rowError.length() > 0) {
                // Subclasses end each blank field name with a one-character separator; this drops
                // the last one, e.g. Account、Metric、 becomes Account、Metric.
                rowError.setLength(rowError.length() - 1);
                errors.add(ResManager.loadResFormat("单据（%1）第%2行：%3不能为空。", "AbstractAdjustValidator_2", "epm-eb-business", billNo, i + 1, rowError));
            }
        }
        Long modelId = source.getModelId();
        // AdjustHelper.getParamString picks the model parameter; when it is true, both
        // internal-company checks are skipped.
        if (!ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.valueOf(AdjustHelper.getParamString(source)))) {
            addIfNotNull(errors, AdjustHelper.checkEntryIC(source));
            addIfNotNull(errors, AdjustHelper.checkAdjustRuleIc(source));
        }
        // The detailed checks run only on submit, only for non-EB bills and only when nothing
        // above failed.
        if (!errors.isEmpty() || source.isEbForm() || !AdjustHelper.SUBMIT_BAR.equals(operation)) {
            return errors;
        }
        // Converted from the batch's current data object with isActual false.
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(batchSource.getDynObj4Batch(), false);
        String billType = adjustBill.getBillType();
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, billType, ModelUtil.isEbOrBgModel(modelId));
        // Collects the numbers of failing bills across all of the validator calls below, which
        // also append to errors.
        Set<String> errorBillNos = new HashSet<>(1);
        IAdjustBillValidator validator = AdjustBillValidatorImpl.getInstance();
        validator.validateDimView(adjustBill, errorBillNos, errors);
        validator.validateRowDimSame(adjustBill, errorBillNos, errors, AdjustHelper.isAllowSameDim(modelId, billType));
        validator.validateDimRule(adjustBill, errorBillNos, errors, auditTrail);
        // The flag is negated: true is passed when the model does not allow on-order bills for
        // this bill type.
        validator.validateOnOrderBill(adjustBill, errorBillNos, errors, billIds, !AdjustHelper.isAllowOnOrderBill(modelId, billType));
        validator.validateDimLock(adjustBill, errorBillNos, errors, auditTrail);
        validator.validateDataTypeAndPeriod(adjustBill, errorBillNos, errors);
        validator.validateAdjustGroupBalance(adjustBill, errorBillNos, errors, AdjustHelper.getToleranceValue(modelId));
        return errors;
    }

    private static void addIfNotNull(List<String> errors, String error) {
        if (error != null) {
            errors.add(error);
        }
    }
}
