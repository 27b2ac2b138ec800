package kd.epm.eb.common.dispatchtask.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 分解：将子任务的分解记录分解到组织；toOrgId 为子任务下达到的组织
 */
public class TaskDecomposeDispatchContext extends AbstractDispatchContext {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long toOrgId;
    private Set<Long> needDecomposeIds = new HashSet<>(16);

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskDecomposeDispatchTask";
    }

    @Override
    public Set<Long> getDispatchTaskIds() {
        return Collections.singleton(taskId);
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getToOrgId() {
        return toOrgId;
    }

    public void setToOrgId(Long toOrgId) {
        this.toOrgId = toOrgId;
    }

    public Set<Long> getNeedDecomposeIds() {
        return needDecomposeIds;
    }

    public void setNeedDecomposeIds(Set<Long> needDecomposeIds) {
        this.needDecomposeIds = needDecomposeIds;
    }
}
