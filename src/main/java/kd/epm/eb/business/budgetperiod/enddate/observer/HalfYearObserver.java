/*
 * Pushes a month's new end date into the same model's half-year periods. The half containing that
 * month gets its expiry fields set to the end date, and the following half gets its effective
 * fields set to the next day at midnight. Each target is found by model and code in
 * epm_bperiodmembertree, loaded in full by id, edited and appended to the caller's list. A missing
 * target is skipped. Only M06 is treated as the end of the first half.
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

public class HalfYearObserver implements DateObserver {

    @Override
    public void update(List<DynamicObject> budgetPeriodList, Long modelId, String periodNumber, Date endDate) {
        String number = getNumberOfHF(periodNumber);

        QFilter filter1 = new QFilter("model","=",modelId);
        filter1.and("number", "=", number);
        DynamicObject halfYearObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                filter1.toArray());

        if (halfYearObj != null) {
            CalendarHelper helper = new CalendarHelper(endDate);

            int month = helper.getCurrentlyMonth();
            int day = helper.getCurrentlyDay();
            // Month and day are formatted into a localized month-day label through the
            // BudgetPeriodMemTree_6 resource.
            String expDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business",new Object[]{month,day});

            DynamicObject halfYear = BusinessDataServiceHelper.loadSingle(Long.valueOf(halfYearObj.getLong("id")),
                    "epm_bperiodmembertree");

            halfYear.set("expmonth", month);
            halfYear.set("expday", day);
            halfYear.set("expdate", expDate);
            halfYear.set("enddate", endDate);

            budgetPeriodList.add(halfYear);
        }


        String nextNumber = getNumberOfNextHF(periodNumber);

        QFilter filter2 = new QFilter("model","=",modelId);
        filter2.and("number", "=", nextNumber);
        DynamicObject nextHalfYearObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                filter2.toArray());
        if (nextHalfYearObj != null) {
            // The next half starts the day after endDate, e.g. an end date of 2021-06-30 gives a
            // start of 2021-07-01 00:00:00.
            Date startDateOfNextMonth = PeriodDateHelper.getStartDateOfNextMonth(endDate);
            CalendarHelper helper = new CalendarHelper(startDateOfNextMonth);

            int month = helper.getCurrentlyMonth();
            int day = helper.getCurrentlyDay();
            String effDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business",new Object[]{month,day});

            DynamicObject halfYear = BusinessDataServiceHelper.loadSingle(Long.valueOf(nextHalfYearObj.getLong("id")),
                    "epm_bperiodmembertree");

            halfYear.set("effmonth", month);
            halfYear.set("effday", day);
            halfYear.set("effdate", effDate);
            halfYear.set("startdate", startDateOfNextMonth);

            budgetPeriodList.add(halfYear);
        }
    }

    private String getNumberOfHF(String periodNumber) {

        String prefix = periodNumber.substring(0, 7);
        // Any month other than M06 maps to HF2, e.g. FY2021.M12 gives FY2021.HF2.
        if (periodNumber.endsWith("M06")) {
            return prefix + "HF1";
        }

        return prefix + "HF2";
    }

    private String getNumberOfNextHF(String periodNumber) {

        if (periodNumber.endsWith("M06")) {
            String prefix = periodNumber.substring(0, 7);
            return prefix + "HF2";
        }


        // After any non-M06 month the next half is HF1 of the following year, e.g. FY2021.M12
        // gives FY2022.HF1.
        String year = periodNumber.substring(2, 6);
        year = String.valueOf(Integer.parseInt(year)+1);

        return "FY" + year + ".HF1";
    }
}
