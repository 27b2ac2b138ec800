/*
 * Date and period-code helpers for budget period codes shaped like FY2021.M07. The four-digit year
 * sits at characters 2–5 and the two-digit month at 8–9. Every code method cuts these fixed
 * positions, so a shorter code throws StringIndexOutOfBoundsException. The date methods build day
 * boundaries with Calendar, and the code methods derive the next month's code or a period's first
 * day from the code alone.
 */
package kd.epm.eb.business.budgetperiod.enddate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CalendarHelper;

public class PeriodDateHelper {

    private static final Log log = LogFactory.getLog(PeriodDateHelper.class);

    /**
     * 获取当天 yyyy-MM-dd 23:59:59
     */
    public static Date getEndDate(Date endDate) {
        // Keeps the year, month and day of the input and overwrites only hour, minute and second,
        // so the input's millisecond field is carried over.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),23,59,59);
        return calendar.getTime();
    }

    /**
     * 获取下一天 yyyy-MM-dd 00:00:00
     */
    public static Date getStartDateOfNextMonth(Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // Adding a day before zeroing the time rolls over month and year ends, e.g. 2021-12-31
        // becomes 2022-01-01 00:00:00.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),0,0,0);
        return calendar.getTime();
    }

    public static Date getLastDayOfNextMonth(CalendarHelper helper, int curYear, int curMonth) {
        Date lastDay;
        // curMonth is 1-based: December rolls to January of curYear+1, e.g. (2021, 12) asks the
        // helper for (2022, 1).
        if (curMonth < 12) {
            lastDay = helper.getLastDayOfMonth(curYear, curMonth + 1);
        } else {
            lastDay = helper.getLastDayOfMonth(curYear + 1,1);
        }
        return lastDay;
    }

    public static int getCurMonth(String number) {
        // For FY2021.M07 this takes "07"; the leading zero is dropped before parsing, giving 7.
        String month = number.substring(8, 10);

        int num;
        if(month.startsWith("0")) {
            num = Integer.parseInt(month.substring(1,2));
        } else {
            num = Integer.parseInt(month);
        }

        return num;
    }

    /**
     * 根据期间编码，返回当月yyyy-MM-01 00:00:00
     */
    public static Date getFirstDayOfPeriod(String number) {
        Date firstDay =  getFirstDay(number);

        // A code whose year or month isn't numeric makes getFirstDay log the error and return
        // null, which is passed on unchanged.
        if (firstDay == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDay);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),0,0,0);

        return calendar.getTime();
    }

    /**
     * 根据期间编码，返回当月yyyy-MM-01
     */
    private static Date getFirstDay(String number) {
        // FY2021.M07 从第3位开始取四位年份，从第9位开始取两位月份
        String year = number.substring(2, 6);
        String month = number.substring(8, 10);

        //取第一天日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date firstDay;

        try {
            firstDay = sdf.parse(year+"-"+month+"-01");
        } catch (ParseException e) {
            log.error("getFirstDayOfPeriod error:{}", e.getMessage());
            return null;
        }

        return firstDay;

    }

    public static String getNumberOfNextMonth(String number) {
        String month = number.substring(8, 10);

        // December wraps to month 01 of the next year, e.g. FY2021.M12 gives FY2022.M01.
        if ("12".equals(month)) {
            String year = number.substring(2, 6);
            year = String.valueOf(Integer.parseInt(year)+1);

            return "FY" + year + ".M01";
        }

        int num;
        if(month.startsWith("0")) {
            num = Integer.parseInt(month.substring(1,2));
        } else {
            num = Integer.parseInt(month);
        }

        String prefix = number.substring(0, 8);

        int nextNum = num + 1;

        // Months below ten get their leading zero back, e.g. FY2021.M07 gives FY2021.M08, while
        // FY2021.M09 gives FY2021.M10.
        if (nextNum < 10) {
            return prefix + "0" + nextNum;
        }

        return prefix + nextNum;
    }
}
