/*
 * Tests period number arithmetic and the observers that spread a month's end date to related
 * periods. CurrentMonthSubject.setEndDate notifies every registered observer. Each observer
 * updates the stored epm_bperiodmembertree rows that the test then reads back with period().
 * Periods with no registered observer stay unchanged.
 */
package kd.epm.eb.business.budgetperiod.enddate;

import static kd.epm.eb.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.budgetperiod.enddate.observer.CurrentMonthSubject;
import kd.epm.eb.business.budgetperiod.enddate.observer.HalfYearObserver;
import kd.epm.eb.business.budgetperiod.enddate.observer.NextMonthObserver;
import kd.epm.eb.business.budgetperiod.enddate.observer.QuarterObserver;
import kd.epm.eb.business.budgetperiod.enddate.observer.YearObserver;
import org.junit.jupiter.api.Test;

class PeriodEndDateTest {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static Date date(String text) throws Exception {
        return FORMAT.parse(text);
    }

    /**
     * Saves period rows with only a number, so any dates read back later must have been written by
     * the observers.
     */
    private static void addPeriods(long modelId, String... numbers) {
        for (String number : numbers) {
            save("epm_bperiodmembertree", "model", modelId, "number", number);
        }
    }

    /**
     * Reads back the date fields and the split month/day/text fields of one period of one model.
     */
    private static DynamicObject period(long modelId, String number) {
        return QueryServiceHelper.queryOne("epm_bperiodmembertree", "number,startdate,enddate,effmonth,effday,effdate,expmonth,expday,expdate",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    @Test
    void periodCodesAndDates() throws Exception {
        // Month M12 rolls over to M01 of the next fiscal year; M09 steps to M10, keeping the
        // two-digit month.
        assertEquals("FY2022.M01", PeriodDateHelper.getNumberOfNextMonth("FY2021.M12"));
        assertEquals("FY2021.M10", PeriodDateHelper.getNumberOfNextMonth("FY2021.M09"));
        assertEquals(7, PeriodDateHelper.getCurMonth("FY2021.M07"));
        assertEquals(date("2021-07-01 00:00:00"), PeriodDateHelper.getFirstDayOfPeriod("FY2021.M07"));
        // The next month starts at midnight on its first day, so 2021-12-31 10:00 gives 2022-01-01
        // 00:00:00. The values are compared as formatted text.
        assertEquals(FORMAT.format(date("2022-01-01 00:00:00")),
                FORMAT.format(PeriodDateHelper.getStartDateOfNextMonth(date("2021-12-31 10:00:00"))));
        // The end date keeps the day and sets the time to the last second, 23:59:59.
        assertEquals("2021-07-15 23:59:59", FORMAT.format(PeriodDateHelper.getEndDate(date("2021-07-15 10:00:00"))));
    }

    @Test
    void monthEndDateMovesQuarterHalfYearAndNextPeriods() throws Exception {
        addPeriods(21L, "FY2021.M06", "FY2021.M07", "FY2021.Q2", "FY2021.Q3", "FY2021.HF1", "FY2021.HF2", "FY2021");
        CurrentMonthSubject subject = new CurrentMonthSubject(21L, "FY2021.M06");
        subject.addObserver(new NextMonthObserver());
        subject.addObserver(new QuarterObserver());
        subject.addObserver(new HalfYearObserver());
        // The M06 end date of 06-25 must reach the quarter and half-year that contain June. The
        // following periods M07, Q3 and HF2 must start on the next day.
        subject.setEndDate(date("2021-06-25 00:00:00"));

        DynamicObject quarter = period(21L, "FY2021.Q2");
        assertEquals(date("2021-06-25 00:00:00"), quarter.getDate("enddate"));
        assertEquals(6, quarter.getInt("expmonth"));
        assertEquals(25, quarter.getInt("expday"));
        // expdate is the text form of expmonth and expday: month 6, then 月, then day 25, then 日.
        assertEquals("6月25日", quarter.getString("expdate"));
        assertEquals("6月25日", period(21L, "FY2021.HF1").getString("expdate"));
        for (String next : new String[]{"FY2021.M07", "FY2021.Q3", "FY2021.HF2"}) {
            DynamicObject row = period(21L, next);
            assertEquals(date("2021-06-26 00:00:00"), row.getDate("startdate"));
            assertEquals("6月26日", row.getString("effdate"));
            assertEquals(26, row.getInt("effday"));
        }
        // No YearObserver is registered here, so the fiscal year row keeps a null end date.
        assertNull(period(21L, "FY2021").getDate("enddate"));
    }

    @Test
    void decemberEndDateCrossesIntoNextYear() throws Exception {
        addPeriods(22L, "FY2021", "FY2022", "FY2022.M01");
        CurrentMonthSubject subject = new CurrentMonthSubject(22L, "FY2021.M12");
        subject.addObserver(new YearObserver());
        subject.addObserver(new NextMonthObserver());
        // An end date of 12-30 closes FY2021, and the next year and its first month start one day
        // later, on 12-31.
        subject.setEndDate(date("2021-12-30 00:00:00"));

        assertEquals("12月30日", period(22L, "FY2021").getString("expdate"));
        assertEquals(date("2021-12-31 00:00:00"), period(22L, "FY2022").getDate("startdate"));
        // FY2022.M01 takes its effective month from that start date, 2021-12-31, so effmonth is 12
        // rather than 1.
        assertEquals(12, period(22L, "FY2022.M01").getInt("effmonth"));
    }
}
