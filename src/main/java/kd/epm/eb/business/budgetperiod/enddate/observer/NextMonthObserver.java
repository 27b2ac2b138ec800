/*
 * Moves the next month's start to follow a new end date. It derives the following month's code and
 * looks it up for the model in epm_bperiodmembertree. If the record is found, it is loaded in
 * full, its effective month, day, label and start date are set, and it is appended to the caller's
 * list for saving.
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
 * 下月期间
 *  1、获取下月 FY2022.M01
 *  2、修改生效时间  下月 yyyy-MM-dd 00:00:00
 */
public class NextMonthObserver implements DateObserver {


    @Override
    public void update(List<DynamicObject> budgetPeriodList, Long modelId, String periodNumber, Date endDate) {
        String nextNumber = PeriodDateHelper.getNumberOfNextMonth(periodNumber);

        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("number", "=", nextNumber);
        DynamicObject nextMonthObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                qFilter.toArray());
        if (nextMonthObj == null) {
            return;
        }

        // 修改生效时间
        Date startDateOfNextMonth = PeriodDateHelper.getStartDateOfNextMonth(endDate);
        // For an end date of 2021-12-31 under FY2021.M12, the target is FY2022.M01 and its start
        // becomes 2022-01-01 00:00:00, so effmonth is 1 and effday is 1.
        CalendarHelper helper = new CalendarHelper(startDateOfNextMonth);

        int month = helper.getCurrentlyMonth();
        int day = helper.getCurrentlyDay();
        String effDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business",new Object[]{month,day});

        // The query returns only the id, so the full record is loaded for editing.
        DynamicObject nextMonth = BusinessDataServiceHelper.loadSingle(Long.valueOf(nextMonthObj.getLong("id")),
                "epm_bperiodmembertree");

        nextMonth.set("effmonth", month);
        nextMonth.set("effday", day);
        nextMonth.set("effdate", effDate);
        nextMonth.set("startdate", startDateOfNextMonth);

        budgetPeriodList.add(nextMonth);

    }

}
