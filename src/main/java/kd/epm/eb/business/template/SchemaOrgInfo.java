/*
 * Plain holder that links a template ID to an organization dimension's number and the ID of a
 * dimension view. It has only getters and setters, with no other behaviour.
 */
package kd.epm.eb.business.template;

/**
 * 维度 组织信息,把维度信息和视图信息一起关联
 */
public class SchemaOrgInfo {
    private long templateId;
    private String orgNumber;// 维度的number
    private long orgViewId;//维度视图的ID

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }
}
