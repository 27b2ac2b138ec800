/*
 * Forwards Long values unchanged to IDUtils.isNull and IDUtils.isNotNull, so both methods follow
 * the rules of IDUtils.
 */
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.IDUtils;

public class ObjUtils {

    public static boolean nullOrZero(Long value) {
        return IDUtils.isNull(value);
    }

    public static boolean notNullOrZero(Long value) {
        return IDUtils.isNotNull(value);
    }
}
