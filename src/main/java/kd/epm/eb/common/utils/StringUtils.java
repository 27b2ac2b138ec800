/*
 * String checks in which whitespace-only text counts as empty, plus null-safe equality and
 * joining.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.Objects;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Unlike isEmpty, nothing is trimmed here: "a" and "a " differ, and two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean notEquals(String a, String b) {
        return !equals(a, b);
    }

    public static String join(Collection<?> values, char separator) {
        // Delegates to the commons-lang3 join with a char separator.
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }
}
