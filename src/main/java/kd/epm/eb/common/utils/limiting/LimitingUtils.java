/*
 * Reads the balance-query row limit and the OR-filter switch from system properties, and tests a
 * collection against a limit.
 */
package kd.epm.eb.common.utils.limiting;

import java.util.Collection;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 限流：余额查询的成员组合条数上限（系统属性 eb.control.balance.limiting，默认 10000）与按"或"条件过滤的开关
 * （系统属性 eb.control.balance.orfilter，默认开）
 */
public class LimitingUtils {

    public static int getControlBalanceLimiting() {
        // Integer.getInteger falls back to 10000 when the property is missing or is not a valid
        // integer.
        return Integer.getInteger("eb.control.balance.limiting", 10000);
    }

    public static boolean isLimiting(Collection<?> values, int limit) {
        // The test is strictly greater: exactly limit entries is not limited, and null never is.
        return values != null && values.size() > limit;
    }

    public static boolean isEnableOrFilter() {
        return BgParamUtils.loadBooleanParam("eb.control.balance.orfilter", true);
    }
}
