/*
 * Validates code strings against several character rules, each public method compiling its regex
 * on every call and adding checks the pattern alone does not express, such as banned dots, leading
 * digits or edge underscores. Methods that do not test for blank input expect a non-null string,
 * since Pattern.matcher throws NullPointerException on null.
 */
package kd.epm.eb.business.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

public class CheckStringsUtil {
    /**
     * 开头不能是数字；
     * 开头不能是下划线；
     */
    private static String[] num = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    private static String regEx = "^(?!_)[a-zA-Z0-9]+$";
    private static String regEx1 = "^(?!_)[a-zA-Z0-9_.]+$";

    private static String regEx2 = "^[a-zA-Z0-9.]+$";
    /**
     * The range U+4E00 to U+9FA5 admits common Chinese characters alongside letters and digits.
     */
    private static String regEx3 = "^[\\u4E00-\\u9FA5A-Za-z0-9]+$";  //汉字、字母、数字，不含特殊字符

    /**
     * 字母、数字 + "_"
     * 可以数字开头
     */
    private static String regEx4 = "^[a-zA-Z0-9_]+$";

    /**
     * 字母、数字 + "_ . -"
     * 可以数字开头
     */
    private static String regEx5 = "^[a-zA-Z0-9_.-]+$";

    /**
     * 开头不能是下划线；
     * 可以数字 开头；
     */
    private static String regEx6 = "^(?!_)[a-zA-Z0-9-]+$";

    /**
     * 检查自定义属性编码
     */
    public static boolean checkAllowNumStartForCustonProperty(String number) {
        Pattern p = Pattern.compile(regEx6);
        Matcher m = p.matcher(number);

        // regEx6 admits hyphens: "ab-1" passes, while "ab_1" and "ab.1" fail.
        if (!m.matches() || number.contains(".") || number.contains(",") || number.contains("，")) {
            return false;
        }
        return true;
    }

    public static boolean checkRegEx3(String number) {
        if (null == number || 0 == number.trim().length()) { // 空的为false
            return Boolean.FALSE;
        }
        Pattern p = Pattern.compile(regEx3);
        Matcher m = p.matcher(number);
        if (!m.matches()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public static boolean check(String number) {
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(number);
        // Rejects a leading digit, so "1abc" fails while "abc1" passes.
        if (StringUtils.startsWithAny(number, num) || !m.matches() || number.contains(".")) {
            return false;
        }
        return true;
    }

    public static boolean checkAllowNumStart(String number) {
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(number);

        // Same pattern as check without the leading-digit test, so "1abc" passes here.
        if (!m.matches() || number.contains(".") || number.contains(",") || number.contains("，")) {
            return false;
        }
        return true;
    }

    public static boolean checkNumber(String number) {
        if (null == number || 0 == number.trim().length()) { // 空的为false
            return Boolean.FALSE;
        }
        Pattern p = Pattern.compile(regEx2);
        Matcher m = p.matcher(number);
        if (!m.matches()) {
            return Boolean.FALSE;
        }
        // The pattern allows dots anywhere; this line limits them to separators: "a.b" passes,
        // while "a..b", ".a" and "a." fail.
        if (number.contains("..") || number.startsWith(".") || number.endsWith(".")) {// 首， 尾， 连续点不允许
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 支持字符，数字，下划线 组合
     */
    public static boolean checkNumber4(String number) {
        if (null == number || 0 == number.trim().length()) { // 空的为false
            return Boolean.FALSE;
        }
        Pattern p = Pattern.compile(regEx4);
        Matcher m = p.matcher(number);
        if (!m.matches()) {
            return Boolean.FALSE;
        }
        // Underscores may appear only inside: "a_b" passes, "_ab" and "ab_" fail.
        if (number.startsWith("_") || number.endsWith("_")) {//开头不允许_,结尾不允许
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
