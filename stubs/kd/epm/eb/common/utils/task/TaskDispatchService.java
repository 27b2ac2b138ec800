// Stand-in for the application's task dispatch engine: the dispatch rows of sub-tasks and orgs
// (processing tasks, dispatch data, decompose records made by the dispatch, dispatch records).
package kd.epm.eb.common.utils.task;

import java.util.Date;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.utils.UserUtils;

public class TaskDispatchService {

    private static final TaskDispatchService INSTANCE = new TaskDispatchService();

    public static TaskDispatchService getInstance() {
        return INSTANCE;
    }

    public void deleteTaskProcess(Long modelId, Set<Long> subTaskIds, Set<Long> orgIds) {
        DeleteServiceHelper.delete("eb_taskprocess", new QFilter("model", "=", modelId).and(taskOrg(subTaskIds, orgIds)).toArray());
    }

    public void deleteTaskDispatchData(Set<Long> subTaskIds, Set<Long> orgIds) {
        DeleteServiceHelper.delete("eb_taskdispatch_data", taskOrg(subTaskIds, orgIds).toArray());
    }

    /** The decompose records that the dispatch made for the orgs. */
    public void deleteTaskDecomposeDispatchRecord(Set<Long> subTaskIds, Set<Long> orgIds) {
        TaskDecomposeService.getInstance().getDispatchRelDecomposeIds(subTaskIds, orgIds).values()
                .forEach(ids -> DeleteServiceHelper.delete("eb_taskdecompose_entity", new QFilter("id", "in", ids).toArray()));
    }

    /** userId: the modifier stamped on the records, the current user when null. */
    public void updateTaskDispatchSaveRecord(TaskDispatchStatusEnum status, Long packageId, Set<Long> subTaskIds, Set<Long> orgIds, Long userId) {
        DynamicObject[] records = BusinessDataServiceHelper.load("eb_taskdispatch_record", "id,status,modifier,modifydate",
                new QFilter("tasklist", "=", packageId).and(taskOrg(subTaskIds, orgIds)).toArray());
        Date now = new Date();
        for (DynamicObject record : records) {
            record.set("status", status.getValue());
            record.set("modifier", userId == null ? UserUtils.getUserId() : userId);
            record.set("modifydate", now);
        }
        SaveServiceHelper.save(records);
    }

    private static QFilter taskOrg(Set<Long> subTaskIds, Set<Long> orgIds) {
        return new QFilter("task", "in", subTaskIds).and("org", "in", orgIds);
    }
}
