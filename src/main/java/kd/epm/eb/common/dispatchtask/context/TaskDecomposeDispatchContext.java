/*
 * Context for a decomposition: it names the decompose task class and exposes the inherited
 * decomposeIds as the ids to decompose.
 */
package kd.epm.eb.common.dispatchtask.context;

import java.util.Set;

/**
 * 分解：将子任务的分解记录分解到组织；toOrgId 为子任务下达到的组织
 */
public class TaskDecomposeDispatchContext extends AbstractDecomposeDispatchContext {

    private static final long serialVersionUID = 1L;

    @Override
    public String getTaskClassName() {
        return "kd.epm.eb.business.dispatchtask.task.TaskDecomposeDispatchTask";
    }

    /**
     * No setter exists, so callers fill the returned set in place.
     */
    public Set<Long> getNeedDecomposeIds() {
        return decomposeIds;
    }
}
