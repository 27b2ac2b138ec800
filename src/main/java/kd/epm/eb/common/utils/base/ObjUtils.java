package kd.epm.eb.common.utils.base;

public class ObjUtils {

    public static boolean nullOrZero(Long value) {
        return value == null || value == 0L;
    }

    public static boolean notNullOrZero(Long value) {
        return !nullOrZero(value);
    }
}
