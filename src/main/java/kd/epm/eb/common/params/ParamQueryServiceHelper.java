package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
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
     * 参数值为 JSON 对象时其中一项的值，数值为 BigDecimal；参数值不是 JSON 对象时为 null
     */
    public static Object getChildValue(Long modelId, ParamEnum param, String childKey) {
        Object value = getValue(modelId, param);
        if (value == null || !value.toString().trim().startsWith("{")) {
            return null;
        }
        Object child = JSON.parseObject(value.toString()).get(childKey);
        return child instanceof Number ? new BigDecimal(child.toString()) : child;
    }

    private static Object getValue(Long modelId, ParamEnum param) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter("model", "=", modelId).and("number", "=", param.name()).toArray());
        return row == null ? param.getDefaultValue() : row.get("value");
    }
}
