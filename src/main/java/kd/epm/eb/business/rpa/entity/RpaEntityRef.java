/*
 * Mutable bean that links an RPA integration (rpaInteId) in a model to an entity (entityId) under
 * a view (viewId). It also holds the corp number and name, a report type, and the last modifier
 * with the modify time. It has no logic; each field has a plain getter and setter.
 */
package kd.epm.eb.business.rpa.entity;

import java.util.Date;

/**
 * RPA 集成实体引用
 */
public class RpaEntityRef {

    /**
     * Boxed Long, so a reference that has not been stored yet can carry a null id.
     */
    private Long id;
    private Long model;
    private Long rpaInteId;
    private Long viewId;
    private Long entityId;
    private String corpNumber;
    private String corpName;
    private String reportType;
    /**
     * The modifier is stored as a Long id, not as a user object.
     */
    private Long modifier;
    /**
     * A mutable Date; the getter returns the stored object itself, so changing it changes this
     * bean.
     */
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getCorpNumber() {
        return corpNumber;
    }

    public void setCorpNumber(String corpNumber) {
        this.corpNumber = corpNumber;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
