/*
 * Immutable, serializable record of one decomposition entry: its id, the organization and
 * organization view it targets, and the executor and supervisor id sets.
 */
package kd.epm.eb.common.task;

import java.io.Serializable;
import java.util.Set;

/**
 * 分解记录中分配处理任务所需的内容：分解到的组织及其处理人
 */
public class TaskDecomposeRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long orgId;
    private final Long orgViewId;
    private final Set<Long> executorIds;
    private final Set<Long> supervisorIds;

    /**
     * The sets are stored by reference, so later changes made by the caller show through the
     * getters.
     */
    public TaskDecomposeRecord(Long id, Long orgId, Long orgViewId, Set<Long> executorIds, Set<Long> supervisorIds) {
        this.id = id;
        this.orgId = orgId;
        this.orgViewId = orgViewId;
        this.executorIds = executorIds;
        this.supervisorIds = supervisorIds;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Set<Long> getExecutorIds() {
        return executorIds;
    }

    public Set<Long> getSupervisorIds() {
        return supervisorIds;
    }
}
