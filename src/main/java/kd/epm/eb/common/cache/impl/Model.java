/*
 * Holds a model's number, name, report type and period setting as read from the model record.
 */
package kd.epm.eb.common.cache.impl;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系（模型）
 */
public class Model extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final String reportType;
    private final String sysperiod;

    public Model(Long id, String number, String name, String reportType, String sysperiod) {
        super(id, number, name);
        this.reportType = reportType;
        this.sysperiod = sysperiod;
    }

    public String getReportType() {
        return reportType;
    }

    /**
     * 预置期间类型的序号（PresetPeriodEnum），自定义期间时为其他值
     */
    public String getSysperiod() {
        return sysperiod;
    }

    public boolean isModelByEB() {
        // The enum index is the receiver of equals, so a null reportType gives false.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }
}
