/*
 * Converts a value to BigDecimal leniently.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

/**
 * 值的转换
 */
public class ConvertUtils {

    /**
     * 数值或数字文本转为 BigDecimal，其余为 null
     */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return null;
        }
        // Text is trimmed first, so " 1.5 " gives 1.5. Text that does not parse yields null
        // instead of throwing.
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
