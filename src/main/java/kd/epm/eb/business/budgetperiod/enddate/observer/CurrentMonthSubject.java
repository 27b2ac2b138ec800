/*
 * Holds one model's period code and passes a new end date to the registered observers. Each
 * observer appends edited period records to one shared list, which is then saved in a single call.
 * Observers must be added before setEndDate to take part.
 */
package kd.epm.eb.business.budgetperiod.enddate.observer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CurrentMonthSubject {
    private Long modelId;
    private String periodNumber;
    private Date endDate;
    private List<DynamicObject> budgetPeriodList = new ArrayList<>(16);
    private List<DateObserver> observers = new ArrayList<>();

    public CurrentMonthSubject(Long modelId, String periodNumber) {
        this.modelId = modelId;
        this.periodNumber = periodNumber;
    }

    public void addObserver(DateObserver observer) {
        observers.add(observer);
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;

        notifyObservers();

        // 保存DB
        SaveServiceHelper.save(budgetPeriodList.toArray(new DynamicObject[budgetPeriodList.size()]));
    }

    private void notifyObservers() {
        for (DateObserver observer : observers) {
            observer.update(budgetPeriodList, this.modelId, this.periodNumber, this.endDate);
        }
    }
}
