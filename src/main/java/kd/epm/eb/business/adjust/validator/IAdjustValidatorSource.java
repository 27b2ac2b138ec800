/*
 * Lets the adjustment validators read a bill without knowing where it lives, whether a form's live
 * data or the current bill of a batch. Header values are read by property name, entry rows by
 * entry key, and model caches by model id.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * 调整单校验的数据来源：单据界面，或批量操作时的当前单据
 */
public interface IAdjustValidatorSource {

    boolean checkAdjustment(String dimensionKey);

    /**
     * 所选期间：id、编码、名称、序号（从 1 开始）
     */
    DynamicInfoCollection getCachePeriodInfo();

    /**
     * 自定义维度：控制字段（adjcustomdimN）、编码、简码、名称、id、“无”成员 id 与编码
     */
    DynamicInfoCollection getCustomDimsInfoCache();

    DynamicObjectCollection getEntryEntity(String entryKey);

    String getFormType();

    IModelCacheHelper getModelCache(Long modelId);

    /**
     * Returns the raw header value; validators treat null as not filled and cast collection-typed
     * fields themselves.
     */
    Object getValue(String propertyName);

    void setResponseTheChanged(boolean changed);

    boolean isCheckModel();

    boolean isEbForm();

    void setEnable(Boolean isEnable, int rowindex, String... entryNames);

    void singleValidate(String opType);

    Long getBizModelId();

    Long getModelId();

    DynamicObject getEntryRowEntity(String entryName, int rowindex);

    String getCurrentDimNumber(String dimKey);

    Map<String, String> getCustomDimMap();

    boolean isExistControlDim();

    boolean isShowIC();

    /**
     * 单据所选调整规则的分录；没有规则时为 null
     */
    DynamicObjectCollection getAdjustRuleInfo();
}
