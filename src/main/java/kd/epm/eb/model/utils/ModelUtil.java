/*
 * Checks a model's application type, read from its cached model object.
 */
package kd.epm.eb.model.utils;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系的判断
 */
public class ModelUtil {

    /**
     * 体系的应用类型为 EB 或 BG
     */
    public static boolean isEbOrBgModel(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        // A null report type matches neither index, so the result is false.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }
}
