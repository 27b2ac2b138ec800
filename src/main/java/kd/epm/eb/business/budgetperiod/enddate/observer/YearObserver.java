/*
 * Applies a month's new end date to the same model's year periods. The year of the period code
 * gets its expiry fields set to the end date, and the following year gets its effective fields set
 * to the day after at midnight. No month check is made, so every month's end date reaches both
 * year records. Targets are looked up by model and code in epm_bperiodmembertree, loaded in full,
 * edited and appended to the caller's list, and skipped when absent.
 */
package kd.epm.eb.business.budgetperiod.enddate.observer;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;
import kd.epm.eb.common.utils.CalendarHelper;

/**
 * 年度期间
 *  1、修改本年度的结束日期
 *  2、修改下年度的生效日期
 */
public class YearObserver implements DateObserver {

    @Override
    public void update(List<DynamicObject> budgetPeriodList, Long modelId, String periodNumber, Date endDate) {
        String curYearNumber = getNumberOfCurYear(periodNumber);
        QFilter filter1 = new QFilter("model","=",modelId);
        filter1.and("number", "=", curYearNumber);
        DynamicObject curYearObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                filter1.toArray());
        if (curYearObj != null) {
            // The end date's numeric month and day fill expmonth and expday, and also a localized
            // month-day label.
            CalendarHelper helper = new CalendarHelper(endDate);

            int month = helper.getCurrentlyMonth();
            int day = helper.getCurrentlyDay();
            String expDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business",new Object[]{month,day});

            DynamicObject curYear = BusinessDataServiceHelper.loadSingle(Long.valueOf(curYearObj.getLong("id")),
                    "epm_bperiodmembertree");

            curYear.set("expmonth", month);
            curYear.set("expday", day);
            curYear.set("expdate", expDate);
            curYear.set("enddate", endDate);

            budgetPeriodList.add(curYear);
        }

        // nextyear
        QFilter filter2 = new QFilter("model","=",modelId);
        filter2.and("number", "=", getNumberOfNextYear(periodNumber));
        DynamicObject nextYearObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                filter2.toArray());
        if (nextYearObj != null) {
            // The next year starts the day after endDate, e.g. 2021-12-31 gives 2022-01-01
            // 00:00:00.
            Date startDateOfNextMonth = PeriodDateHelper.getStartDateOfNextMonth(endDate);
            CalendarHelper helper = new CalendarHelper(startDateOfNextMonth);

            int month = helper.getCurrentlyMonth();
            int day = helper.getCurrentlyDay();
            String effDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business",new Object[]{month,day});

            DynamicObject nextYear = BusinessDataServiceHelper.loadSingle(Long.valueOf(nextYearObj.getLong("id")),
                    "epm_bperiodmembertree");

            nextYear.set("effmonth", month);
            nextYear.set("effday", day);
            nextYear.set("effdate", effDate);
            nextYear.set("startdate", startDateOfNextMonth);

            budgetPeriodList.add(nextYear);
        }
    }

    private String getNumberOfCurYear(String periodNumber) {
        // Keeps the FY prefix and the four-digit year, e.g. FY2021.M07 gives FY2021.
        return periodNumber.substring(0, 6);
    }

    private String getNumberOfNextYear(String periodNumber) {
        String year = periodNumber.substring(2, 6);
        // Adds one to the parsed year, so FY2021.M07 gives FY2022.
        year = String.valueOf(Integer.parseInt(year)+1);
        return "FY" + year;
    }
}
