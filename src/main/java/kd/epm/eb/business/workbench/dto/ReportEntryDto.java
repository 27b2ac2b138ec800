/*
 * Carries the display values of one report-list row as a mutable bean. Every field has a plain
 * getter and setter with no validation, conversion or defaulting, so whatever a caller sets is
 * returned unchanged. Object fields start as null and versionConstrast starts as false, so a row
 * built without calling every setter shows empty cells rather than failing. Dates and people are
 * held as already-formatted strings, so any parsing or ordering has to happen where the values are
 * produced. Every field type here (Long, String, boolean) is itself serializable, which the
 * Serializable declaration relies on.
 */
package kd.epm.eb.business.workbench.dto;

import java.io.Serializable;

/**
 * One row of the budget workbench's report list.
 */
public class ReportEntryDto implements Serializable {

    /**
     * Identifier of the report process this row stands for; it stays null until a caller sets it.
     */
    private Long reportProcessId;
    private Long templateId;
    private String templateNumber;
    private String templateName;
    private String templateType;
    /**
     * Category is held as an id (Long) while the other template fields are text, so it can be
     * compared by value but has to be resolved elsewhere before it can be shown.
     */
    private Long templateCategory;
    private String entityName;
    /**
     * status and statusName are independent fields, and setting one never updates the other, so a
     * caller that changes a row's status must set both to keep them in step.
     */
    private String status;
    private String statusName;
    private String periodName;
    private String versionName;
    private String datatypeName;
    /**
     * Kept as text rather than a date type, so sorting by this field orders it lexically; that
     * matches chronological order only if the producer writes a fixed-width,
     * most-significant-first format.
     */
    private String submitDate;
    private String submitUser;
    private String submitEntity;
    private String approveDesc;
    /**
     * An object Long rather than a primitive, so a row without an approval bill keeps null instead
     * of 0.
     */
    private Long approveBillId;
    private String auditType;
    private String auditor;
    /**
     * A single string even where several bills may be involved; the bean does no splitting or
     * joining of its own.
     */
    private String splitBills;
    private String rejectOpinion;
    /**
     * Held as a String rather than a boolean, so readers compare its text instead of testing a
     * flag.
     */
    private String rejectHasModify;
    private String modifier;
    private String modifyDate;
    /**
     * A primitive boolean, so unlike the other fields it can never be null and defaults to false.
     */
    private boolean versionConstrast;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(Long templateCategory) {
        this.templateCategory = templateCategory;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public void setDatatypeName(String datatypeName) {
        this.datatypeName = datatypeName;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitUser() {
        return submitUser;
    }

    public void setSubmitUser(String submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(String submitEntity) {
        this.submitEntity = submitEntity;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getSplitBills() {
        return splitBills;
    }

    public void setSplitBills(String splitBills) {
        this.splitBills = splitBills;
    }

    public String getRejectOpinion() {
        return rejectOpinion;
    }

    public void setRejectOpinion(String rejectOpinion) {
        this.rejectOpinion = rejectOpinion;
    }

    public String getRejectHasModify() {
        return rejectHasModify;
    }

    public void setRejectHasModify(String rejectHasModify) {
        this.rejectHasModify = rejectHasModify;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    /**
     * The "is" prefix on a boolean getter makes bean-based serializers expose this property under
     * the name versionConstrast.
     */
    public boolean isVersionConstrast() {
        return versionConstrast;
    }

    public void setVersionConstrast(boolean versionConstrast) {
        this.versionConstrast = versionConstrast;
    }
}
