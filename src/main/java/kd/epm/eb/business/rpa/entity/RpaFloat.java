/*
 * Mutable bean for one floating-region mapping of an RPA integration. It pairs a template and its
 * range with the jqNumber, jqRange, jqDbfName and jqDbfFile strings. It holds no logic.
 */
package kd.epm.eb.business.rpa.entity;

/**
 * RPA 集成浮动区域映射
 */
public class RpaFloat {

    /**
     * Primitive long, so an unset id reads as 0, unlike the boxed ids in RpaEntityRef and
     * RpaIntegrationSheet.
     */
    private long id;
    private Long model;
    private Long rpaInteId;
    private Long template;
    /**
     * A free-form string; no format is checked here.
     */
    private String range;
    private String jqNumber;
    private String jqRange;
    private String jqDbfName;
    private String jqDbfFile;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getJqNumber() {
        return jqNumber;
    }

    public void setJqNumber(String jqNumber) {
        this.jqNumber = jqNumber;
    }

    public String getJqRange() {
        return jqRange;
    }

    public void setJqRange(String jqRange) {
        this.jqRange = jqRange;
    }

    public String getJqDbfName() {
        return jqDbfName;
    }

    public void setJqDbfName(String jqDbfName) {
        this.jqDbfName = jqDbfName;
    }

    public String getJqDbfFile() {
        return jqDbfFile;
    }

    public void setJqDbfFile(String jqDbfFile) {
        this.jqDbfFile = jqDbfFile;
    }
}
