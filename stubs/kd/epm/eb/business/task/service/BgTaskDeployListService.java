// Stand-in for the application's task deployment list service: a sub-task's templates from eb_task.
package kd.epm.eb.business.task.service;

import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BgTaskDeployListService {

    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    public Set<Long> getSubTaskTemplateIds(Long taskId) {
        Set<Long> templateIds = new HashSet<>(16);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "eb_task");
        if (task != null) {
            task.getDynamicObjectCollection("templates").forEach(template -> templateIds.add(template.getLong("fbasedataid.id")));
        }
        return templateIds;
    }
}
