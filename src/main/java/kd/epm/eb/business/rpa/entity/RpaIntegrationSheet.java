/*
 * Mutable bean for one sheet mapping of an RPA integration. It ties the workbook sheet named
 * sheetName to a template and holds its order, number and name, float flag, statuses, and modifier
 * audit data. It also holds the jqrange, jqdbffile and floatmapping strings. It has no logic.
 */
package kd.epm.eb.business.rpa.entity;

import java.util.Date;

/**
 * RPA 集成表格映射
 */
public class RpaIntegrationSheet {

    private Long id;
    /**
     * Primitive int, so an unset order reads as 0.
     */
    private int seqNum;
    private Long rpaInteId;
    private String sheetName;
    private String number;
    private String name;
    private Long templateId;
    /**
     * An int rather than a boolean, so any number can be stored; nothing here limits it.
     */
    private int isFloat;
    /**
     * A raw string. RpaConstants.EffectStatus supplies the "1" and "0" codes through getValue, but
     * nothing here ties this field to the enum.
     */
    private String effectStatus;
    /**
     * Likewise a raw string; RpaConstants.MappingStatus supplies its "1" and "0" codes.
     */
    private String mappingStatus;
    private Long modifier;
    /**
     * A mutable Date returned as stored, not copied.
     */
    private Date modifyTime;
    private String enumField;
    private String jqrange;
    private String jqdbffile;
    /**
     * Plain text; nothing here parses or checks it.
     */
    private String floatmapping;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public int getIsFloat() {
        return isFloat;
    }

    public void setIsFloat(int isFloat) {
        this.isFloat = isFloat;
    }

    public String getEffectStatus() {
        return effectStatus;
    }

    public void setEffectStatus(String effectStatus) {
        this.effectStatus = effectStatus;
    }

    public String getMappingStatus() {
        return mappingStatus;
    }

    public void setMappingStatus(String mappingStatus) {
        this.mappingStatus = mappingStatus;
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

    public String getEnumField() {
        return enumField;
    }

    public void setEnumField(String enumField) {
        this.enumField = enumField;
    }

    public String getJqrange() {
        return jqrange;
    }

    public void setJqrange(String jqrange) {
        this.jqrange = jqrange;
    }

    public String getJqdbffile() {
        return jqdbffile;
    }

    public void setJqdbffile(String jqdbffile) {
        this.jqdbffile = jqdbffile;
    }

    public String getFloatmapping() {
        return floatmapping;
    }

    public void setFloatmapping(String floatmapping) {
        this.floatmapping = floatmapping;
    }
}
