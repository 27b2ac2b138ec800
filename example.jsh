// Plays the host for one job: a month's end date is set on the budget-period dimension, and the
// enclosing and next periods follow it.
import java.text.SimpleDateFormat;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.budgetperiod.enddate.observer.*;

long modelId = 1L;
for (String number : new String[]{"FY2021", "FY2021.HF1", "FY2021.HF2", "FY2021.Q2", "FY2021.Q3", "FY2021.M06", "FY2021.M07"}) {
    DynamicObject period = BusinessDataServiceHelper.newDynamicObject("epm_bperiodmembertree");
    period.set("model", modelId);
    period.set("number", number);
    SaveServiceHelper.save(new DynamicObject[]{period});
}

CurrentMonthSubject subject = new CurrentMonthSubject(modelId, "FY2021.M06");
subject.addObserver(new NextMonthObserver());
subject.addObserver(new QuarterObserver());
subject.addObserver(new HalfYearObserver());
subject.setEndDate(new SimpleDateFormat("yyyy-MM-dd").parse("2021-06-25"));

for (DynamicObject row : QueryServiceHelper.query("epm_bperiodmembertree", "number,startdate,effdate,enddate,expdate",
        new QFilter("model", "=", modelId).toArray(), "number")) {
    System.out.println(row.getString("number") + "  start " + row.get("startdate") + " (" + row.get("effdate") + ")"
            + "  end " + row.get("enddate") + " (" + row.get("expdate") + ")");
}
