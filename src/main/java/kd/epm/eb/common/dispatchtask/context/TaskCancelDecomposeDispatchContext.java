/*
 * Context for cancelling a decomposition: it names the cancel-decompose task class and exposes the
 * inherited decomposeIds as the ids to cancel.
 */
package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

/**
 * 取消分解：取消子任务的分解记录；toOrgId 为子任务下达到的组织
 */
public class TaskCancelDecomposeDispatchContext extends AbstractDecomposeDispatchContext {

    private static final long serialVersionUID = 1L;

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskCancelDecomposeDispatchTask";
    }

    public Set<Long> getNeedCancelIds() {
        return decomposeIds;
    }

    /**
     * Replaces the inherited set with the caller's set rather than copying into it.
     */
    public void setNeedCancelIds(Set<Long> needCancelIds) {
        this.decomposeIds = needCancelIds;
    }
}
