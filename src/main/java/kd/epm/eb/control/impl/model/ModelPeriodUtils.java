/*
 * Answers period questions for one model: whether its system period is a preset type, and the date
 * a full period number maps to. The cache and EB flag are fixed at construction.
 */
package kd.epm.eb.control.impl.model;

import java.util.Date;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.PresetPeriodEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;

/**
 * 体系的期间：预置期间类型（月、季、半年）以外的为自定义期间
 */
public class ModelPeriodUtils {

    private final IModelCacheHelper modelCache;
    private final boolean isEb;

    public ModelPeriodUtils(IModelCacheHelper modelCache, boolean isEb) {
        this.modelCache = modelCache;
        this.isEb = isEb;
    }

    public boolean isPeriodUserDefine() {
        String sysperiod = modelCache.getModelobj().getSysperiod();
        for (PresetPeriodEnum preset : PresetPeriodEnum.values()) {
            // The model's sysperiod string is compared with each preset index as text. Any match
            // means a preset; a null or unmatched value falls through to user-defined.
            if (String.valueOf(preset.getIndex()).equals(sysperiod)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 完整期间编码所在月的 1 日
     */
    public Date parseBizTime(String fullPeriodNumber) {
        // The EB flag captured at construction tells the helper whether the number is year_period
        // or a single budget period.
        return BgPeriodHelper.periodNumberToDate(fullPeriodNumber, isEb);
    }
}
