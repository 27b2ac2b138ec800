/*
 * Tests the period lists BgPeriodUtils builds for a setting and a business date, here 15 August
 * 2024. An EB model is made when the class loads. Each period is a list of year, period number and
 * "true". Non-EB numbers keep the year inside, as FY2024.M08, while EB numbers are M_M08 under a
 * separate FY2024 year.
 */
package kd.epm.eb.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.control.ControlFixture;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BizModel;
import kd.epm.eb.control.impl.model.ControlParam;
import org.junit.jupiter.api.Test;

class BgPeriodUtilsTest {

    /**
     * Months count from zero, so 7 is August.
     */
    private static final Date AUG = new GregorianCalendar(2024, 7, 15).getTime();
    private static final long MODEL = ControlFixture.model("BPU", true);

    private static List<List<String>> periods(boolean isEb, BgControlSettingTypeEnum type, boolean hasActual) {
        // Only the YEAR setting gets the year period type; every other setting is asked by month.
        BgControlPeriodTypeEnum periodType = type == BgControlSettingTypeEnum.YEAR ? BgControlPeriodTypeEnum.YEAR : BgControlPeriodTypeEnum.MONTH;
        return BgPeriodUtils.getPeriod(isEb, new BgControlSetting(type, periodType, false), AUG, hasActual, MODEL);
    }

    @Test
    void periodsOfASetting() {
        // Month-quarter accumulation on an August date covers July and August: from the start of
        // the third quarter up to the date's month.
        assertEquals(List.of(List.of("FY2024", "FY2024.M07", "true"), List.of("FY2024", "FY2024.M08", "true")),
                periods(false, BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP, false));
        // The same date with month accumulation and the actual flag set is expected to give all
        // twelve months.
        assertEquals(12, periods(false, BgControlSettingTypeEnum.MONTH_ADDUP, true).size());
        ControlParam param = new ControlParam(new BizModel(MODEL), new BgControlSetting(BgControlSettingTypeEnum.QUARTER, BgControlPeriodTypeEnum.MONTH, false),
                Map.of("Year", "FY2024", "Period", "M_M08"));
        // The QUARTER setting for M_M08 gives the whole third quarter, July to September.
        assertEquals(List.of("M_M07", "M_M08", "M_M09"), BgPeriodUtils.getBgPeriod(true, param).stream().map(p -> p.get(1)).toList());
    }

    @Test
    void yearSettingsRunToTheYearEnd() {
        // A YEAR setting gives one period, with the year as both the year and the period.
        assertEquals(List.of(List.of("FY2024", "FY2024", "true")), periods(false, BgControlSettingTypeEnum.YEAR, false));
        List<List<String>> periods = periods(true, BgControlSettingTypeEnum.YEAR_MODEL_ADDIP, false);
        // Twelve EB months, the last of which is M_M12.
        assertEquals(List.of(12, List.of("FY2024", "M_M12", "true")), List.of(periods.size(), periods.get(11)));
        // Month model accumulation runs from January through August, giving 8 periods.
        assertEquals(8, periods(true, BgControlSettingTypeEnum.MONTH_MODEL_ADDUP, false).size());
    }

    @Test
    void periodNumbersAndBusinessDates() {
        // An EB number splits at its first underscore into year and period.
        assertEquals(List.of("FY2024", "M_M01", "true"), BgPeriodUtils.getPeriodList(true, "FY2024_M_M01"));
        // A non-EB number is kept whole as the period, with the year taken from before the dot.
        assertEquals(List.of("FY2024", "FY2024.M01", "true"), BgPeriodUtils.getPeriodList(false, "FY2024.M01"));
        assertEquals("FY2024", BgPeriodUtils.getYear("FY2024.M01"));
        ControlParam param = new ControlParam(new BizModel(MODEL), null, Map.of("Year", "FY2024", "Period", "Q_Q3"));
        // The quarter Q_Q3 is expected to parse to 1 September, the first day of the quarter's
        // last month.
        assertEquals(LocalDate.of(2024, 9, 1), BgPeriodUtils.parseBizTime(param).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

        // the current month: its first day at midnight to its last day at 23:59:59
        Date[] month = BgPeriodUtils.getPeriodOnMonth();
        LocalDateTime first = LocalDateTime.ofInstant(month[0].toInstant(), ZoneId.systemDefault());
        assertEquals(first.toLocalDate().withDayOfMonth(1).atStartOfDay(), first);
        // One month past the first day, minus one day, is the month's last day; for example, 1
        // February 2024 gives 29 February.
        assertEquals(first.plusMonths(1).minusDays(1).toLocalDate().atTime(23, 59, 59), LocalDateTime.ofInstant(month[1].toInstant(), ZoneId.systemDefault()));
    }
}
