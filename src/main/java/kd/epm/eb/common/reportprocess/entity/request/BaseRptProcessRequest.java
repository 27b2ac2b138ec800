/*
 * Carries the parameters of one report process request in fields that are set once in the
 * constructor. The template id set is kept as the same object that was passed in.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.io.Serializable;
import java.util.Set;

/**
 * 报表处理请求：子任务在一个组织下的报表模板，及其年度、版本、数据类型
 */
public class BaseRptProcessRequest implements Serializable {

    /**
     * Kept fixed so that serialized requests stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /** 取消类型：TASK 为取消报表与任务的处理任务关联 */
    public enum CancelType {
        TASK
    }

    private final Long taskId;
    private final Long orgId;
    private final Set<Long> templateIds;
    private final Long yearId;
    private final Long versionId;
    private final Long dataTypeId;

    /**
     * No argument is checked here, so any of them may be null.
     */
    public BaseRptProcessRequest(Long taskId, Long orgId, Set<Long> templateIds, Long yearId, Long versionId, Long dataTypeId) {
        this.taskId = taskId;
        this.orgId = orgId;
        this.templateIds = templateIds;
        this.yearId = yearId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    /** 取消类型不影响处理，请求不保留它 */
    public void setCancelType(CancelType cancelType) {
    }
}
