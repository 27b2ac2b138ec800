/*
 * Narrows the dispatch context to one subtask sent to one organization. getDispatchTaskIds wraps
 * the single taskId, and decomposeIds stays protected so each subclass exposes it under its own
 * accessor names.
 */
package kd.epm.eb.common.dispatchtask.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 分解类下达的上下文：子任务 taskId 在其下达到的组织 toOrgId 上的分解记录 decomposeIds
 */
public abstract class AbstractDecomposeDispatchContext extends AbstractDispatchContext {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long toOrgId;
    protected Set<Long> decomposeIds = new HashSet<>(16);

    @Override
    public Set<Long> getDispatchTaskIds() {
        // Collections.singleton gives an immutable one-element set; if taskId was never set, the
        // set holds a single null.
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
}
