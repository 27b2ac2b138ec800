/*
 * Applies a month's new end date to the same model's quarter periods. The quarter ending in that
 * month gets its expiry fields set to the end date, and the following quarter gets its effective
 * fields set to the next day at midnight. Only M03, M06, M09 and M12 map to a quarter code. Each
 * target is looked up by model and code in epm_bperiodmembertree, loaded in full, edited and
 * appended to the caller's list, and skipped when absent.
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
 * 季度期间
 *  1、修改本季度结束日期
 *  2、修改下季度生效日期
 */
public class QuarterObserver implements DateObserver {

    @Override
    public void update(List<DynamicObject> budgetPeriodList, Long modelId, String periodNumber, Date endDate) {
        String currQuarterNumber = getNumberOfCurrQuarter(periodNumber);

        QFilter currQuarterFilter = new QFilter("model","=",modelId);
        currQuarterFilter.and("number", "=", currQuarterNumber);
        DynamicObject currQuarterObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                currQuarterFilter.toArray());
        if (currQuarterObj != null) {
            CalendarHelper helper = new CalendarHelper(endDate);

            int month = helper.getCurrentlyMonth();
            int day = helper.getCurrentlyDay();
            // Stored as a localized month-day label from the BudgetPeriodMemTree_6 resource,
            // alongside the numeric month and day.
            String expDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business",new Object[]{month,day});

            DynamicObject currQuarter = BusinessDataServiceHelper.loadSingle(Long.valueOf(currQuarterObj.getLong("id")),
                    "epm_bperiodmembertree");

            currQuarter.set("expmonth", month);
            currQuarter.set("expday", day);
            currQuarter.set("expdate", expDate);
            currQuarter.set("enddate", endDate);

            budgetPeriodList.add(currQuarter);
        }

        // nextquarter
        String nextQuarterNumber = getNumberOfNextQuarter(periodNumber);

        QFilter nextQuarterFilter = new QFilter("model","=",modelId);
        nextQuarterFilter.and("number", "=", nextQuarterNumber);
        DynamicObject nextQuarterObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                nextQuarterFilter.toArray());
        if (nextQuarterObj != null) {
            // The next quarter starts the day after endDate, e.g. 2021-09-30 gives 2021-10-01
            // 00:00:00.
            Date startDateOfNextMonth = PeriodDateHelper.getStartDateOfNextMonth(endDate);
            CalendarHelper helper = new CalendarHelper(startDateOfNextMonth);

            int month = helper.getCurrentlyMonth();
            int day = helper.getCurrentlyDay();
            String effDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business",new Object[]{month,day});

            DynamicObject nextQuarter = BusinessDataServiceHelper.loadSingle(Long.valueOf(nextQuarterObj.getLong("id")),
                    "epm_bperiodmembertree");

            nextQuarter.set("effmonth", month);
            nextQuarter.set("effday", day);
            nextQuarter.set("effdate", effDate);
            nextQuarter.set("startdate", startDateOfNextMonth);

            budgetPeriodList.add(nextQuarter);
        }
    }

    private String getNumberOfCurrQuarter(String number) {
        // The prefix keeps the year and the dot, e.g. FY2021.M06 gives FY2021. and then FY2021.Q2.
        String prefix = number.substring(0, 7);

        // For any other month the quarter stays empty, and the bare prefix such as FY2021. is
        // returned and queried as is.
        String quarter = "";
        if (number.endsWith("M03")) {
            quarter = "Q1";
        } else if (number.endsWith("M06")) {
            quarter = "Q2";
        } else if (number.endsWith("M09")) {
            quarter = "Q3";
        } else if (number.endsWith("M12")) {
            quarter = "Q4";
        }

        return prefix + quarter;
    }


    private String getNumberOfNextQuarter(String number) {
        String prefix = number.substring(0, 7);

        // Each quarter-end month points to the following quarter in the same year, except M12.
        String quarter = "";

        if (number.endsWith("M03")) {
            quarter = "Q2";
        } else if (number.endsWith("M06")) {
            quarter = "Q3";
        } else if (number.endsWith("M09")) {
            quarter = "Q4";
        } else if (number.endsWith("M12")) {
            // December crosses into the next year: FY2021.M12 rebuilds the prefix from year 2022
            // and gives FY2022.Q1.
            String year = number.substring(2, 6);
            year = String.valueOf(Integer.parseInt(year)+1);
            prefix = "FY" + year + ".";
            quarter = "Q1";
        }

        return prefix + quarter;
    }

}
