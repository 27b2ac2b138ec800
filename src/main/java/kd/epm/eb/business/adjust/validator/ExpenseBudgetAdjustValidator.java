/*
 * Expense-budget version of the adjust validator: it lists the empty dimension cells of an entry
 * row in an error message and decides whether the bill head is filled in enough to go on.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.model.DynamicInfoCollection;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ExpenseBudgetAdjustValidator extends AbstractAdjustValidator {

    public ExpenseBudgetAdjustValidator(@NotNull IAdjustValidatorSource source, @NotNull String operation) {
        super(source, operation);
    }


    @Override
    public void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowNum){
        // Each entry key from getEntityKeys(true) is prefixed with "adj" and read from the row. A
        // null cell appends the entity, account or metric label, or a custom dimension's name
        // found by control key, each followed by "、". Checks run in that order, and a key matching
        // none of them adds nothing. For example, a row missing only its entity and account gets
        // the two labels appended in entry-key order.
        List<Object> customDimsCtrlKeys = customDims.getAllValOfOneProp("controlkey");
        List<String> entryEntityKeys = getEntityKeys(true);
        for (String dimKey : entryEntityKeys) {
            dimKey = "adj" + dimKey;
            Object val = row.get(dimKey);
            if (val == null ) {
                if (dimKey.contains("Entity")) {
                    errorInfo.append(ResManager.loadKDString("预算组织、", "OverallBudgetAdjustPlugin_4", "epm-eb-formplugin"));
                } else if (dimKey.contains("Account")) {
                    errorInfo.append(ResManager.loadKDString("预算科目、", "OverallBudgetAdjustPlugin_5", "epm-eb-formplugin"));
                } else if (dimKey.contains("Metric")) {
                    errorInfo.append(ResManager.loadKDString("度量、", "OverallBudgetAdjustPlugin_6", "epm-eb-formplugin"));
                } else if (customDimsCtrlKeys.contains(dimKey)) {
                    Object valOfOnePropByAnotherProp = customDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                    errorInfo.append(valOfOnePropByAnotherProp).append("、");
                }
            }
        }
    }

    @Override
    public boolean billHeadOver() {
        DynamicObjectCollection periods = (DynamicObjectCollection)this.getSource().getValue("multperiod");
        // The head counts as complete only when year, version and currency are set and at least
        // one period is selected; any gap returns false.
        if (this.getSource().getValue("year") != null && CollectionUtils.isNotEmpty(periods)
                && this.getSource().getValue("version") != null && this.getSource().getValue("currency") != null)
            return true;
        return false;
    }

}
