/*
 * Builds period codes as strings. getFYPeriodYearMonth gives the EB form, which
 * BgPeriodHelper.periodNumberToDate splits at '_'.
 */
package kd.epm.eb.common.utils.period;

/**
 * 期间编码：年 FY2024；体系期间 M_M08、Q_Q3、HF_HF2；经营预算期间 FY2024.M08、FY2024.Q3、FY2024.HF2
 */
public class BgPeriodUtils {

    public static String getPeriodYear(int year) {
        return "FY" + year;
    }

    public static String getPeriodMonth(int month) {
        // Months are zero-padded to two digits, so 8 gives M_M08; quarters and half-years are not
        // padded.
        return String.format("M_M%02d", month);
    }

    public static String getPeriodQuarter(int quarter) {
        return "Q_Q" + quarter;
    }

    public static String getPeriodHalfYear(int halfYear) {
        return "HF_HF" + halfYear;
    }

    public static String getBgPeriodMonth(int year, int month) {
        // Example: 2024 and 8 give FY2024.M08.
        return String.format("%s.M%02d", getPeriodYear(year), month);
    }

    public static String getBgPeriodQuarter(int year, int quarter) {
        return getPeriodYear(year) + ".Q" + quarter;
    }

    public static String getBgPeriodHalfYear(int year, int halfYear) {
        return getPeriodYear(year) + ".HF" + halfYear;
    }

    /**
     * 体系的年_期间编码，如 FY2024_M_M08
     */
    public static String getFYPeriodYearMonth(int year, int month) {
        // Example: 2024 and 8 give FY2024_M_M08, which periodNumberToDate turns into 1 August
        // 2024.
        return getPeriodYear(year) + "_" + getPeriodMonth(month);
    }
}
