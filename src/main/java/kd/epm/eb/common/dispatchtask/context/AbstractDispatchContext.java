/*
 * Base class for the serializable contexts handed to background dispatch tasks. It carries the
 * model, task package, business model, org view, year, version and data type ids as plain nullable
 * fields. Each subclass supplies the class name of the task to run and the set of subtask ids
 * involved.
 */
package kd.epm.eb.common.dispatchtask.context;

import java.io.Serializable;
import java.util.Set;

/**
 * 下达类后台任务的上下文：子任务所在的体系、任务包与维度范围；
 * 子类指定执行的任务类与涉及的子任务
 */
public abstract class AbstractDispatchContext implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable by later builds only as long
     * as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All ids are boxed Long and default to null; nothing here checks that they were set before
     * the context is used.
     */
    private Long modelId;
    private Long taskPackageId;
    private Long bizModelId;
    private Long orgViewId;
    private Long yearId;
    private Long versionId;
    private Long dataTypeId;

    /** 后台任务执行类的全名 */
    public abstract String getTaskClassName();

    /** 本次下达涉及的子任务 */
    public abstract Set<Long> getDispatchTaskIds();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(Long taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }
}
