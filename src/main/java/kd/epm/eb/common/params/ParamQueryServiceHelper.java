package kd.epm.eb.common.params;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model parameters kept as eb_modelparam rows (model, number = the ParamEnum name, value). A
 * parameter without a row has its ParamEnum default.
 */
public class ParamQueryServiceHelper {

    private static final String ENTITY = "eb_modelparam";

    public static boolean getBoolean(Long modelId, ParamEnum param) {
        Object value = getValue(modelId, param);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * A parameter whose value is a JSON object: the child's value as a Long, null when unset.
     */
    public static Long getChildLong(Long modelId, ParamEnum param, String child) {
        Object value = getValue(modelId, param);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        Object childValue = SerializationUtils.fromJsonString(value.toString(), Map.class).get(child);
        return childValue == null || childValue.toString().isEmpty() ? null : Long.valueOf(childValue.toString());
    }

    private static Object getValue(Long modelId, ParamEnum param) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter("model", "=", modelId).and("number", "=", param.name()).toArray());
        return row == null ? param.getDefaultValue() : row.get("value");
    }
}
