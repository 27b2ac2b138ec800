/*
 * Loose conversions of arbitrary values to text or to boolean.
 */
package kd.epm.eb.common.utils.convert;

/**
 * 类型转换
 */
public class Convert {

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 转为布尔值：Boolean 原样，数值非 0 为真，文本 true/false、1/0（不区分大小写）；其他情况取默认值
     */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Null becomes empty text, and text is trimmed: " TRUE " gives true, while "yes" or null
        // give the default. A number such as 0.5 already counted as true above.
        String text = value == null ? "" : value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defaultValue;
    }
}
