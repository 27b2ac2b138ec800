/*
 * Null-safe id checks and conversion to Long.
 */
package kd.epm.eb.common.utils;

/**
 * id 判断工具：null 与 0 都视为空 id
 */
public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return isNotNull(id);
    }

    public static boolean equals(long id, Long other) {
        // other is unboxed only after the null check.
        return other != null && id == other;
    }

    public static Long toLong(Object value) {
        // Null or blank text gives 0, the empty id. Non-numeric text throws NumberFormatException,
        // and a Number is truncated, so 2.9 gives 2.
        if (value == null || "".equals(value.toString().trim())) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
