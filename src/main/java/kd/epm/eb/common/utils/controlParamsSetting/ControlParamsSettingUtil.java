package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系的预算控制参数（eb_controlparamsetting）
 */
public class ControlParamsSettingUtil {

    private static final String ENTITY = "eb_controlparamsetting";

    /**
     * 各体系设置的余额校验精度（小数位数）；未设置的体系不在结果中
     */
    public static Map<Long, Integer> getBalanceCheckPrecisionByModelSet(Set<Long> modelIds) {
        Map<Long, Integer> precisions = new HashMap<>(modelIds == null ? 1 : modelIds.size());
        if (modelIds == null || modelIds.isEmpty()) {
            return precisions;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "model, checkprecision",
                new QFilter[] {new QFilter("model", "in", modelIds)})) {
            if (row.get("checkprecision") != null) {
                precisions.put(row.getLong("model"), row.getInt("checkprecision"));
            }
        }
        return precisions;
    }

    /**
     * 余额校验是否扣减占用数；未设置时扣减
     */
    public static Boolean isBalanceCheckOccupation(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "checkoccupation",
                new QFilter[] {new QFilter("model", "=", modelId)});
        return row == null || row.get("checkoccupation") == null || row.getBoolean("checkoccupation");
    }
}
