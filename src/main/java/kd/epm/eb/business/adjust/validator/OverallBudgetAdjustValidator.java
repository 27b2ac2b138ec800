/*
 * Overrides only the header check, requiring the overall-adjustment header fields and at least one
 * budget period.
 */
package kd.epm.eb.business.adjust.validator;

import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 整单调整单（按业务模型、预算期间）的校验；分录维度的检查与费用预算调整单相同
 */
public class OverallBudgetAdjustValidator extends ExpenseBudgetAdjustValidator {

    public OverallBudgetAdjustValidator(IAdjustValidatorSource source, String operation) {
        super(source, operation);
    }

    @Override
    public boolean billHeadOver() {
        // 业务模型、数据类型、版本、变动类型、币种已填写，且至少选了一个预算期间
        IAdjustValidatorSource source = this.getSource();
        // The multi-select budget periods; a null or empty collection fails the check through
        // isNotEmpty.
        DynamicObjectCollection periods = (DynamicObjectCollection) source.getValue("budgetperiods");
        return source.getValue("bizmodel") != null && source.getValue("datatype") != null && source.getValue("version") != null
                && source.getValue("changetype") != null && source.getValue("currency") != null && CollectionUtils.isNotEmpty(periods);
    }
}
