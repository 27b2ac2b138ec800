/*
 * Treats null, and zero at any scale such as 0.00, as zero.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

/**
 * 数值判断
 */
public class MathUtils {

    public static boolean isZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }
}
