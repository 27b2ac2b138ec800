package kd.epm.eb.common.dispatchtask.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 取消分解：取消子任务的分解记录；toOrgId 为子任务下达到的组织
 */
public class TaskCancelDecomposeDispatchContext extends AbstractDispatchContext {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long toOrgId;
    private Set<Long> needCancelIds = new HashSet<>(16);

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskCancelDecomposeDispatchTask";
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

    public Set<Long> getNeedCancelIds() {
        return needCancelIds;
    }

    public void setNeedCancelIds(Set<Long> needCancelIds) {
        this.needCancelIds = needCancelIds;
    }
}
