/*
 * Expands a monthly period code into all the monthly codes of its quarter or its year.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 期间工具
 */
public class PeriodUtils {

    /**
     * Matches a prefix up to and including M, then exactly two digits at the end.
     */
    private static final Pattern MONTH = Pattern.compile("(.*M)(\\d{2})");

    /**
     * 月度期间所在季度（"quarter"）或年度（"year"）的全部月度期间，编码格式与当前期间相同：FY2024.M08 的季度为
     * FY2024.M07、FY2024.M08、FY2024.M09；不是月度期间时只有它自己
     */
    @SuppressWarnings("rawtypes")
    public static List getPeriodListByCurPeriod(String curPeriod, String type, Boolean isEb) {
        List<String> periods = new ArrayList<>(12);
        // Null is matched as empty text, which fails the pattern, so the returned list holds only
        // null.
        Matcher matcher = MONTH.matcher(curPeriod == null ? "" : curPeriod);
        if (!matcher.matches()) {
            periods.add(curPeriod);
            return periods;
        }
        int month = Integer.parseInt(matcher.group(2));
        // Any type other than "year" selects the quarter. Example: month 8 gives begin (7/3)*3+1 =
        // 7 and end 9.
        int begin = "year".equals(type) ? 1 : (month - 1) / 3 * 3 + 1;
        int end = "year".equals(type) ? 12 : begin + 2;
        for (int m = begin; m <= end; m++) {
            periods.add(String.format("%s%02d", matcher.group(1), m));
        }
        return periods;
    }
}
