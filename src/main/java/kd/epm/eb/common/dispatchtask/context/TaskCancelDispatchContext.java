/*
 * Context for cancelling dispatches that can span several subtasks and organizations.
 * getDispatchTaskIds returns the executeSubTaskIds set itself, so the ids added there are the ones
 * the base class reports.
 */
package kd.epm.eb.common.dispatchtask.context;

import java.util.HashSet;
import java.util.Set;

/**
 * 取消下达：取消子任务对组织的下达
 */
public class TaskCancelDispatchContext extends AbstractDispatchContext {

    private static final long serialVersionUID = 1L;

    private Set<Long> orgIds = new HashSet<>(16);
    private Set<Long> executeSubTaskIds = new HashSet<>(16);

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskCancelDispatchTask";
    }

    @Override
    public Set<Long> getDispatchTaskIds() {
        // Returns the live set, not a copy; a caller that mutates it changes the context.
        return executeSubTaskIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * The setters replace the sets wholesale; passing null makes the matching getter return null.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getExecuteSubTaskIds() {
        return executeSubTaskIds;
    }

    public void setExecuteSubTaskIds(Set<Long> executeSubTaskIds) {
        this.executeSubTaskIds = executeSubTaskIds;
    }
}
