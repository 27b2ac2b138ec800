/*
 * Wraps one Calendar set to the date given at construction and reads its fields. The overloads
 * that take a Date read that date through a new helper, not the stored one.
 */
package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日历辅助：取一个日期的年、半年、季、月、日（均从 1 起）
 */
public class CalendarHelper {

    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper(Date date) {
        calendar.setTime(date);
    }

    public int getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getCurrentlyMonth() {
        // Calendar months count from 0, hence the +1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getCurrentlyDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getCurrentlyQuarter() {
        // Example: month 5 gives (5+2)/3 = 2, and month 12 gives 14/3 = 4.
        return (getCurrentlyMonth() + 2) / 3;
    }

    public int getCurrentlyHalfYear() {
        return getCurrentlyMonth() <= 6 ? 1 : 2;
    }

    public int getCurrentlyQuarter(Date date) {
        return new CalendarHelper(date).getCurrentlyQuarter();
    }

    public int getCurrentlyHalfYear(Date date) {
        return new CalendarHelper(date).getCurrentlyHalfYear();
    }

    /**
     * 某年某月（从 1 起）的最后一天 00:00:00
     */
    public Date getLastDayOfMonth(int year, int month) {
        Calendar last = Calendar.getInstance();
        // clear resets every field, including the time fields, so the result falls at midnight in
        // the default time zone.
        last.clear();
        last.set(year, month - 1, 1);
        // Example: February of a leap year gives day 29.
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        return last.getTime();
    }
}
