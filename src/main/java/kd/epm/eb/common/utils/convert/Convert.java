package kd.epm.eb.common.utils.convert;

/**
 * 类型转换
 */
public class Convert {

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }
}
