/*
 * Callback receiving the shared list to append edited records to, plus model, period and end date.
 */
package kd.epm.eb.business.budgetperiod.enddate.observer;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface DateObserver {

    void update(List<DynamicObject> budgetPeriodList, Long modelId, String periodNumber, Date endDate);
}
