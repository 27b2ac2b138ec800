package kd.epm.eb.common.cache.impl;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系（模型）
 */
public class Model extends BaseCache {
    private static final long serialVersionUID = 1L;

    private final String reportType;

    public Model(Long id, String number, String name, String reportType) {
        super(id, number, name);
        this.reportType = reportType;
    }

    public String getReportType() {
        return reportType;
    }

    public boolean isModelByEB() {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }
}
