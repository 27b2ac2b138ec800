/*
 * Adapts the adjust-bill operation validator to the shared adjust checks. validate() passes itself
 * as the source to an AbstractAdjustValidator picked by the operation key and hands it the batch
 * of data entities. The current bill is set through setDynObj4Batch, which also rebuilds the
 * period list, and most getters read fields or entries from that bill. Custom dimensions,
 * control-dimension existence, the intercompany flag and adjust-rule entries are cached in maps
 * for the life of this instance. The form-editing callbacks (setEnable, setResponseTheChanged,
 * singleValidate) do nothing here.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

public class AdjustBillOpValidator extends AbstractValidator implements IBatchAdjustValidatorSource {


    /**
     * Chooses the bill layout: when true, periods come from "multperiod" and there is no business
     * model (id 0); when false, periods come from "budgetperiods" and the model pair includes
     * "bizModel".
     */
    private boolean isEb = false;
    public AdjustBillOpValidator(boolean isEb) {
        this.isEb = isEb;
        this.setValidatePriority(ValidatePriority.First);
    }

    /**
     * 单个/批量校验都进这里，
     * 仅在开启校验标记或操作参数要求校验时执行
     */
    @Override
    public void validate() {

        // Checks run only when the log-sign switch is on or the operation option carries this
        // variable; otherwise the batch passes without any check.
        if (isNeedValidate() || (getOption()!=null && getOption().containsVariable("AdjustBillOpValidator_NeedValidate"))) {
            AbstractAdjustValidator.getInstance(this, this.getOperateKey())
                    .batchValidate(this.dataEntities);
        }
    }

    public static boolean isNeedValidate(){
        try {
            // Any exception or error from the switch lookup counts as off, so validation is
            // skipped instead of failing the operation.
            return LogSignHelper.needLog("AdjustBillValidate","NeedValidate");
        }catch (Throwable ex){
            return false;
        }
    }



    @Override
    public boolean checkAdjustment(String dimensionKey) {
        return false;
    }


    /**
     * Stays null until setDynObj4Batch receives a non-null bill; a later null bill leaves the
     * previous bill's periods in place.
     */
    DynamicInfoCollection periodInfos = null;
    @Override
    public DynamicInfoCollection getCachePeriodInfo() {
        return periodInfos;
    }


    /**
     * Keyed by getKey, e.g. model 100 and no business model gives "100_0". A null build result is
     * cached too, because containsKey is checked rather than the value.
     */
    Map<String, DynamicInfoCollection> customDimsMap = new HashMap<>(10);
    /**
     * 获取自定义维度信息，按体系和业务模型缓存
     * <br/>
     *
     * @return
     */
    @Override
    public DynamicInfoCollection getCustomDimsInfoCache() {
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        String key = getKey(modelId, bizModelId);
        if(customDimsMap.containsKey(key)){
            return customDimsMap.get(key);
        }
        DynamicInfoCollection infos = null;
        // EB forms build custom dimensions from the model alone; other forms also scope them to
        // the business model.
        if(isEb) {
            infos = AdjustHelper.buildCustomDimInfo(modelId);
        }else{
            infos = AdjustHelper.buildCustomDimInfo(modelId,bizModelId);
        }
        customDimsMap.put(key,infos);
        return infos;
    }

   @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        // Returns null when no current bill is set.
        if(getDynObj4Batch()!=null){
            return this.getDynObj4Batch().getDynamicObjectCollection(entryKey);
        }
        return null;
    }

    @Override
    public String getFormType() {
        return AbstractAdjustValidator.getFormType(this);
    }


    @Override
    public IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public Object getValue(String propertyName) {
        if(getDynObj4Batch()!=null){
            return this.getDynObj4Batch().get(propertyName);
        }
        return null;
    }

    @Override
    public void setResponseTheChanged(boolean changed) {
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public boolean isEbForm() {
        return this.isEb;
    }


    @Override
    public void setEnable(Boolean isEnable, int rowindex, String... entryNames) {

    }

    @Override
    public void singleValidate(String opType) {
    }



    private DynamicObject curDynObj = null;
    @Override
    public void setDynObj4Batch(DynamicObject curDataObj) {
        this.curDynObj = curDataObj;
        if(curDynObj!=null){
            DynamicObjectCollection periods = isEbForm()?
                    (DynamicObjectCollection)getValue("multperiod"):(DynamicObjectCollection)getValue("budgetperiods");
            periodInfos = new DynamicInfoCollection(ResManager.loadKDString("多选期间信息-id,编码，名称，序号", "BaseEbAdjustBillEditPlugin_20", "epm-eb-formplugin"),
                    new String[]{"id", "number", "name", "order"});
            // Orders start at 1 and follow the entry order, so three selected periods get orders
            // 1, 2 and 3.
            int num = 1;
            for (DynamicObject period : periods) {
                String name = period.getString("fbasedataid.name"), id = period.getString("fbasedataid.id"), number = period.getString("fbasedataid.number");
                periodInfos.addInfo(new Object[]{id,number, name, num++});
            }
            // Runs only after periodInfos has been rebuilt for the new bill.
            this.convertToAdjustEntity(false);
        }
    }

    @Override
    public DynamicObject getDynObj4Batch() {
        return this.curDynObj;
    }


    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        super.addErrorMessage(dataEntity, message);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int rownum) {
        if(getDynObj4Batch()!=null){
            DynamicObjectCollection col = this.getDynObj4Batch().getDynamicObjectCollection(entryKey);
            for (int i = 0; i < rownum; i++) {
                col.addNew();
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        if(getDynObj4Batch()!=null){
            this.getDynObj4Batch().getDynamicObjectCollection(entryKey).clear();
        }
    }

    @Override
    public Long getBizModelId() {
        if (this.isEbForm()) {
            // Both EB forms and non-EB bills without a business model yield 0, so they share the
            // same cache key "modelId_0".
            return 0L;
        }
        DynamicObject bizObj = (DynamicObject) this.getValue("bizModel");
        if (bizObj != null) {
            return bizObj.getLong("id");
        }
        return 0L;
    }

    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) this.getValue("model");
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        // 0 when the bill has no model, which then becomes the model part of every cache key.
        return 0L;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowindex) {
        if(getDynObj4Batch()!=null){
            return this.getDynObj4Batch().getDynamicObjectCollection(entryName).get(rowindex);
        }
        return null;
    }

    @Override
    public String getCurrentDimNumber(String dimKey) {
        // Custom keys map through their control key to the dimension number. Other keys match by
        // substring against each lower-cased system dimension number; the loop does not stop, so
        // the last match wins, and null comes back when nothing matches.
        String dimNum = null;
        if (dimKey.contains("custom")) {
            DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
            dimNum = (String)customDims.getValOfOnePropByAnotherProp("number", "controlkey", dimKey);
        } else {
            for (SysDimensionEnum dimension : SysDimensionEnum.values()) {
                if (dimKey.contains(dimension.getNumber().toLowerCase())) {
                    dimNum = dimension.getNumber();
                }
            }
        }
        return dimNum;
    }

    @Override
    public Map<String, String> getCustomDimMap() {
        // Always null from this source.
        return null;
    }


    private Map<String,Boolean> existControlDims = new HashMap<>(16);
    @Override
    public boolean isExistControlDim() {
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();
        String key = getKey(modelId,bizModelId);
        if(existControlDims.containsKey(key)){
            return existControlDims.get(key);
        }
        QFilter modelQF = new QFilter("model", "=",this.getModelId());
        QFilter bizModelQF = new QFilter("businessmodel","=",this.getBizModelId());
        // Looks for any control-dimension record for this model and business model pair; the
        // result is cached per key.
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
        existControlDims.put(key,exists);
        return exists;
    }

    private String getKey(Long modelId,Long bizModelId){
        String key = modelId + "_" + bizModelId+"";
        return key;
    }

    private Map<String,Boolean> showIcMap = new HashMap<>(16);

    @Override
    public boolean isShowIC() {
        // Bills without a business model never show intercompany, and nothing is cached for them.
        if(IDUtils.isNull(getBizModelId())){
            return false;
        }
        Long modelId = getModelId();
        // Model id and form type are joined without a separator.
        String key = modelId + this.getFormType();
        if(!showIcMap.containsKey(key)){
            showIcMap.put(key, ControlParamsSettingUtil.isAdjustInternalCompany(modelId, this.getFormType()));
        }
        return showIcMap.get(key);
    }

    /**
     * Kept for the life of this validator. A missing rule caches null.
     */
    private Map<Long,DynamicObjectCollection> adjustRuleInfos = new HashMap<>(16);

    /**
     * 获取调整规则分录，按规则id缓存
     * @return
     */
    @Override
    public DynamicObjectCollection getAdjustRuleInfo(){
        // Only non-EB bills with an adjust rule are looked up; every other case returns null.
        if(!isEb&&getDynObj4Batch()!=null&&getDynObj4Batch().getDynamicObject("adjustrule")!=null){
            Long ruleId = getDynObj4Batch().getDynamicObject("adjustrule").getLong("id");
            // A rule whose id counts as null returns null and is not cached.
            if(IDUtils.isNull(ruleId)){
                return null;
            }
            if(!adjustRuleInfos.containsKey(ruleId)){
                DynamicObject adjustRule = BusinessDataServiceHelper.loadSingle(ruleId, "bgm_adjustrule");
                DynamicObjectCollection entris = null;
                if(adjustRule!=null){
                    entris = adjustRule.getDynamicObjectCollection("entryentity");
                }
                adjustRuleInfos.put(ruleId, entris);
            }
            return adjustRuleInfos.get(ruleId);
        }
        return null;
    }




}
