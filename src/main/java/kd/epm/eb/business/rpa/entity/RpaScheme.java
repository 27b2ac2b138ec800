/*
 * Mutable bean for an RPA scheme attached to an integration. It holds the scheme's identity and
 * status and the model, business model, data type, version and period ids it applies to. It also
 * holds the RPA process and robot, the export and install paths, the file name, type and sheet,
 * and create and modify audit data. template and entity are strings, unlike the Long ids beside
 * them.
 */
package kd.epm.eb.business.rpa.entity;

import java.util.Date;

/**
 * RPA 方案
 */
public class RpaScheme {

    /**
     * Boxed Long, so a scheme not yet saved can have a null id.
     */
    private Long id;
    private Long rpaInteId;
    private String number;
    private String name;
    /**
     * A raw string. RpaConstants.Status gives "1" for enable and "2" for disable, and nothing here
     * checks the value.
     */
    private String status;
    private Long modelId;
    /**
     * Held separately from modelId; nothing here checks that the two belong together.
     */
    private Long bizModelId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * Only one period id is held, so a scheme covers a single period.
     */
    private Long periodId;
    private String description;
    private String rpaProcess;
    private String rpaRobot;
    private String exportPath;
    private String installPath;
    private String fileName;
    /**
     * When passed to CellMappingService.getWorkbookType, only an ending of xlsx (any case) gives
     * XLSX. Any other text gives XLS, and null makes that call throw.
     */
    private String fileType;
    /**
     * A single sheet name as a string; RpaIntegrationSheet keeps its own sheetName per sheet
     * mapping.
     */
    private String sheetName;
    /**
     * Stored as a string, not a boolean; its allowed values are not enforced here.
     */
    private String createIni;
    private Long creater;
    /**
     * A mutable Date returned as stored, so callers share the object.
     */
    private Date createTime;
    private Long modifier;
    /**
     * Also returned uncopied, like createTime.
     */
    private Date modifyTime;
    /**
     * Text rather than an id, unlike modelId and the other Long references; its format is not
     * defined here.
     */
    private String template;
    /**
     * Also text; nothing here parses it into ids.
     */
    private String entity;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRpaProcess() {
        return rpaProcess;
    }

    public void setRpaProcess(String rpaProcess) {
        this.rpaProcess = rpaProcess;
    }

    public String getRpaRobot() {
        return rpaRobot;
    }

    public void setRpaRobot(String rpaRobot) {
        this.rpaRobot = rpaRobot;
    }

    public String getExportPath() {
        return exportPath;
    }

    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getCreateIni() {
        return createIni;
    }

    public void setCreateIni(String createIni) {
        this.createIni = createIni;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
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

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
