// Stand-in for the application's task flow engine: stamps the flow nodes of the sub-tasks in the
// given model, year, version and data type as updated now.
package kd.epm.eb.business.taskflow;

import java.util.Date;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskFlowServiceHelper {

    public static void executeTaskFlowNodeUpdate(Set<Long> taskIds, Long modelId, Long yearId, Long versionId, Long dataTypeId) {
        DynamicObject[] nodes = BusinessDataServiceHelper.load("eb_taskflow_node", "id,modifydate", new QFilter("task", "in", taskIds)
                .and("model", "=", modelId).and("year", "=", yearId).and("version", "=", versionId).and("datatype", "=", dataTypeId).toArray());
        Date now = new Date();
        for (DynamicObject node : nodes) {
            node.set("modifydate", now);
        }
        SaveServiceHelper.save(nodes);
    }
}
