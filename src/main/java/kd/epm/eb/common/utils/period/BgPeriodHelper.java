/*
 * Parses period codes into the first day of the period's last month, and orders codes by that
 * date. compareTo relies on periodNumberToDate and falls back to plain string order.
 */
package kd.epm.eb.common.utils.period;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 期间编码与日期：体系的"年_期间"（FY2024_M_M08）或经营预算期间（FY2024.M08）
 */
public class BgPeriodHelper {

    /**
     * 期间所在的月（季、半年取末月，其余取 12 月）的 1 日 0 点
     */
    public static Date periodNumberToDate(String periodNumber, boolean isEb) {
        if (periodNumber == null) {
            return null;
        }
        // EB codes split at the first '_' and others at '.': FY2024_M_M08 gives year FY2024 and
        // period M_M08, while FY2024.Q3 gives FY2024 and Q3.
        int split = isEb ? periodNumber.indexOf('_') : periodNumber.indexOf('.');
        String year = split < 0 ? periodNumber : periodNumber.substring(0, split);
        String period = split < 0 ? "" : periodNumber.substring(split + 1);
        String yearDigits = year.replaceAll("\\D", "");
        if (yearDigits.isEmpty()) {
            return null;
        }
        // Only the part after the last '_' counts: M08 gives 8, Q3 gives 9 and HF2 gives 12. No
        // digits, or an unknown prefix, keeps month 12.
        String last = period.substring(period.lastIndexOf('_') + 1);
        String digits = last.replaceAll("\\D", "");
        int month = 12;
        if (!digits.isEmpty()) {
            int n = Integer.parseInt(digits);
            if (last.startsWith("HF")) {
                month = n * 6;
            } else if (last.startsWith("Q")) {
                month = n * 3;
            } else if (last.startsWith("M")) {
                month = n;
            }
        }
        return new GregorianCalendar(Integer.parseInt(yearDigits), month - 1, 1).getTime();
    }

    /**
     * 按期间的先后比较两个期间编码；同一月份的按编码比较
     */
    public static int compareTo(String periodNumber, String other) {
        // The format is guessed from the absence of '.'. Equal dates, such as FY2024_Q_Q3 and
        // FY2024_M_M09, and unparsable codes fall back to string order.
        Date date = periodNumberToDate(periodNumber, periodNumber.indexOf('.') < 0);
        Date otherDate = periodNumberToDate(other, other.indexOf('.') < 0);
        if (date == null || otherDate == null || date.equals(otherDate)) {
            return periodNumber.compareTo(other);
        }
        return date.compareTo(otherDate);
    }
}
