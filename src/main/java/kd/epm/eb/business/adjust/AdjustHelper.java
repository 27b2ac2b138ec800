/*
 * Static helpers behind budget adjustment bills. They pick the bill service by bill kind and
 * describe a model's non-preset dimensions under sequential keys ("adjcustomdim1.." or
 * "customdim1.."). They also compare budget balances with bill rows, expand adjustment-rule
 * strings into sets of member numbers, and read the model parameters that govern the bill. Most
 * methods start from ModelCacheContext.getOrCreate(modelId), so the only state they share is that
 * per-model cache. Rule strings use ";" between entries and "!!" between the parts of an entry.
 * getAccountMembersByAdjustRule calls getEntityMembersByAdjustRule for each entity entry of a rule
 * row.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.ExpenseAdjustBillServiceImpl;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillServiceImpl;
import kd.epm.eb.business.adjust.validator.IAdjustValidatorSource;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

/**
 * 调整帮助类
 */
public class AdjustHelper {

    public static final String SUBMIT_BAR = "submit";
    public static final String SAVE_BAR = "save";

    /**
     * Entry keys on the bill: ENTRY_ENTITY is read by checkEntryIC, and ADJ_DETAIL_ENTITY is
     * rewritten by refactorDynamicObject.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ADJ_DETAIL_ENTITY = "adjdetailentity";

    /**
     * 获得接口实现对象
     */
    public static IAdjustBillService getInstance(AdjustBillEnum adjustBillEnum) {

        // The switch has no default branch, so any constant other than EXPENSE or OVERALL returns
        // null. A null argument throws NullPointerException, because switching on a null enum
        // does.
        IAdjustBillService adjustBillService = null;
        switch (adjustBillEnum) {
            case EXPENSE:
                adjustBillService = ExpenseAdjustBillServiceImpl.getInstance();
                break;
            case OVERALL:
                adjustBillService = OverallAdjustBillServiceImpl.getInstance();
                break;
        }
        return adjustBillService;
    }

    /**
     * Describes every non-preset dimension of the model in getDimensionList order. Each row's
     * default member is the dimension's "none" member, looked up in view 0. Example: with
     * dimensions [Entity(preset), Project, Account(preset), Channel], the rows are
     * adjcustomdim1=Project and adjcustomdim2=Channel.
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId) {

        // The property names here give the positional order of the seven addInfo arguments below,
        // so both must change together.
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo",
                new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});

        // A null or unset model id still returns a collection with the full schema, only with no
        // rows, so callers can iterate without a null check.
        if (IDUtils.isNull(modelId)) {
            return customDimInfo;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            customDimList.add(dimension);
        }

        // seq rises only for kept dimensions, so keys stay dense even when preset dimensions sit
        // between custom ones.
        int seq = 1;
        for (Dimension dimension : customDimList) {
            // member.getId() is read without a null check, so each custom dimension needs a none
            // member that resolves in view 0.
            Member member = dimension.getMember(0L, dimension.getNoneNumber());
            customDimInfo.addInfo("adjcustomdim" + seq++, dimension.getNumber(),
                    dimension.getShortNumber(), dimension.getName(), String.valueOf(dimension.getId()),
                    String.valueOf(member.getId()), member.getNumber());
        }

        return customDimInfo;
    }

    /**
     * Same as the single-argument form, but limited to the business model's dimensions. The none
     * member is resolved in the view the business model assigns to each dimension.
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {

        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo",
                new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});

        if (IDUtils.isNull(modelId)) {
            return customDimInfo;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);

        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            customDimList.add(dimension);
        }

        int seq = 1;
        for (Dimension dimension : customDimList) {
            // Null when the business model maps no view to this dimension; the null is passed on
            // to getMember unchanged.
            Long viewId = dimViewMap.get(dimension.getNumber());
            Member member = dimension.getMember(viewId, dimension.getNoneNumber());
            // If no none member is found, the row is still added with empty default id and number,
            // so seq keeps counting every custom dimension and keys stay aligned with
            // getCustomDimsByBizModel.
            if (member != null) {
                customDimInfo.addInfo("adjcustomdim" + seq++, dimension.getNumber(),
                        dimension.getShortNumber(), dimension.getName(), String.valueOf(dimension.getId()),
                        String.valueOf(member.getId()), member.getNumber());
            } else {
                customDimInfo.addInfo("adjcustomdim" + seq++, dimension.getNumber(),
                        dimension.getShortNumber(), dimension.getName(), String.valueOf(dimension.getId()),
                        "", "");
            }
        }

        return customDimInfo;
    }

    /**
     * Narrows customDims to the custom dimensions of one dataset. Each matching row is copied
     * whole, and the result follows the dataset's dimension order. Matching compares the row's
     * "id" string with the dimension id as a string.
     */
    @SdkDeprecated
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {

        DynamicInfoCollection rowCustomDim = new DynamicInfoCollection("customDimInfo",
                new String[]{"controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"});

        // A dataset id of zero means there is no dataset, so the result is the empty collection
        // with the usual schema.
        if (datasetId == 0L) {
            return rowCustomDim;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            customDimList.add(dimension);
        }

        for (Dimension dimension : customDimList) {
            String dimensionId = String.valueOf(dimension.getId());
            List<DynamicInfoCollection.InfoObject> customDimsValues = customDims.getValues();
            // Takes the first row whose id matches; a dataset dimension with no row in customDims
            // is simply left out.
            for (DynamicInfoCollection.InfoObject dimInfo : customDimsValues) {
                String id = (String) dimInfo.getValueByPropName("id");
                if (id.equals(dimensionId)) {
                    String dimKey = (String) dimInfo.getValueByPropName("controlkey");
                    String number = (String) dimInfo.getValueByPropName("number");
                    String shortNum = (String) dimInfo.getValueByPropName("shortnumber");
                    String name = (String) dimInfo.getValueByPropName("name");
                    String defMemberId = (String) dimInfo.getValueByPropName("defMemberId");
                    String defMemberNum = (String) dimInfo.getValueByPropName("defMemberNum");

                    rowCustomDim.addInfo(dimKey, number, shortNum, name, id, defMemberId, defMemberNum);
                    break;
                }
            }

        }

        return rowCustomDim;
    }

    /**
     * Reads the dataset column of the account member from epm_accountmembertree. Null or zero
     * gives 0. The query result is dereferenced directly, so a non-zero id must exist in that
     * table.
     */
    public static Long getDatasetId(Long accountId) {

        if (accountId == null || accountId == 0L) {
            return 0L;
        }
        //会计科目基础数据
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", accountId);
        DynamicObject accountObj = QueryServiceHelper.queryOne("epm_accountmembertree",
                "dataset", qfBuilder.toArray());
        return accountObj.getLong("dataset");
    }

    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {

        // Scans the dataset's dimension numbers for the internal company dimension and stops at
        // the first hit.
        boolean hasInternalCompany = false;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNums = modelCache.getDimensionNums(datasetId);
        for (String dimensionNum : dimensionNums) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNum)) {
                hasInternalCompany = true;
                break;
            }
        }

        return hasInternalCompany;
    }

    /**
     * Memoising form: hasICDataIds is a caller-owned cache keyed by dataset id, filled on a miss
     * and reused on later calls, so repeated rows of one dataset query the model cache once. A
     * null map skips caching. A null or unset id returns false without touching the map.
     */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> hasICDataIds) {

        if (IDUtils.isNull(modelId)
                || IDUtils.isNull(datasetId)) {
            return false;
        }

        if (hasICDataIds == null) {
            return isHasInternalCompany(modelId, datasetId);
        } else {
            if (!hasICDataIds.containsKey(datasetId)) {
                hasICDataIds.put(datasetId, isHasInternalCompany(modelId, datasetId));
            }
            return hasICDataIds.get(datasetId);
        }
    }

    /**
     * Lists member numbers in the order of dimensionNums, skipping dimensions with no or empty
     * member. The array is sized by the map, so unfilled slots stay null. Example: map {A:a1,
     * B:b1, C:""} with dims [B, A, C] gives ["b1", "a1", null].
     */
    public static String[] getCellMeta(Map<String, String> dimMemberMap, String[] dimensionNums) {
        String dimMemberNum;
        int length = dimMemberMap.size();
        String[] cellMeta = new String[length];
        int index = 0;
        for (String dimNum : dimensionNums) {
            dimMemberNum = dimMemberMap.get(dimNum);
            if (StringUtils.isNotEmpty(dimMemberNum)) {
                cellMeta[index++] = dimMemberNum;
            }
        }
        return cellMeta;
    }

    /**
     * 查询预算余额
     */
    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId,
                                                             List<Map<String, String>> dimList,
                                                             List<CompareDataPojo> compareDataPojoList,
                                                             String formType) {

        // Only the MONTH control-setting type is passed to the balance query.
        List<String> types = new ArrayList<>(1);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());

        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances;
        //是否开启允许减单
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId,formType)) {
            Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "submitValue",formType);
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId, submitValueMap);
        } else {
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId);
        }

        return iBudgetBalances;
    }


    /**
     * 判断预算与申请单 维度是否相同 返回bool型
     */
    public static boolean isDimMemberSame(IBudgetBalance budgetBalance,
                                          CompareDataPojo compareData,
                                          DynamicInfoCollection customDims) {

        // Compares fixed dimensions first and custom dimensions second; both must match. A custom
        // dimension that the balance lacks never causes a mismatch.
        boolean isCustomDimSame = true;
        String version = budgetBalance.getVersion(true).getNumber();
        String currency = budgetBalance.getCurrency(true).getNumber();
        String account = budgetBalance.getAccount(true).getNumber();
        String orgUnit = budgetBalance.getOrgUnit(true).getNumber();
        boolean isFixDimSame;
        // EB-type business models compare year and period. Other models compare the Metric and
        // BudgetPeriod members instead, and have no year check. In both cases the period is
        // compared with compareData.getPreiod().
        boolean isEb = budgetBalance.getBizModel().isEBByModel();
        if (isEb) {
            String year = budgetBalance.getYear(true).getNumber();
            String period = budgetBalance.getPeriod(true).getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber())
                    && orgUnit.equals(compareData.getOrgnumber())
                    && period.equals(compareData.getPreiod())
                    && version.equals(compareData.getVersionNumber())
                    && year.equals(compareData.getYearNumber())
                    && currency.equals(compareData.getCurrencyNumber());

        } else {
            String metric = budgetBalance.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber();
            String period = budgetBalance.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber())
                    && orgUnit.equals(compareData.getOrgnumber())
                    && metric.equals(compareData.getMetricNumber())
                    && period.equals(compareData.getPreiod())
                    && version.equals(compareData.getVersionNumber())
                    && currency.equals(compareData.getCurrencyNumber());

            // Internal company is checked only when the bill row carries one. It matches when the
            // balance's member number is equal, or when the balance has no such member and the row
            // holds "ICNone". Because && binds tighter than ||, these are the two alternatives.
            if (isFixDimSame && compareData.getInternalCompanyNumber() != null) {
                kd.epm.eb.common.model.Member icMember = budgetBalance.getMember(true, SysDimensionEnum.InternalCompany.getNumber());
                isFixDimSame = icMember != null && icMember.getNumber().equals(compareData.getInternalCompanyNumber())
                        || icMember == null && compareData.getInternalCompanyNumber().equals("ICNone");
            }
        }
        //判断动态维度
        Map<String, String> customDimMap = compareData.getCustomdimMap();
        // A row with no custom-dimension map skips the custom check, so only fixed dimensions
        // decide.
        if (customDimMap != null && customDimMap.size() > 0) {

            for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                String controlKey = (String) customDim.getValueByPropName("controlkey");
                String memberNumber = (String) customDim.getValueByPropName("number");
                // The row's "number" is a dimension number, used here as the key for the balance's
                // member of that dimension.
                kd.epm.eb.common.model.Member member = budgetBalance.getMember(true, memberNumber);
                if (member == null) {
                    continue;
                }

                String customDimMemNum = customDimMap.get(controlKey);
                // Fallback key without the first three characters: "adjcustomdim2" becomes
                // "customdim2", the form produced by getCustomDimsByModel and
                // getCustomDimsByBizModel.
                if (StringUtils.isEmpty(customDimMemNum)) {
                    customDimMemNum = customDimMap.get(controlKey.substring(3));
                }

                // A mismatch needs non-empty numbers on both sides, so an empty value on either
                // side counts as the same.
                if (member != null
                        && StringUtils.isNotEmpty(member.getNumber())
                        && StringUtils.isNotEmpty(customDimMemNum)
                        && !member.getNumber().equals(customDimMemNum)) {
                    isCustomDimSame = false;
                    break;
                }
            }
        }
        return isFixDimSame && isCustomDimSame;
    }

    /**
     * 比较是不是同一组维度
     */
    public static boolean isSameDims(Map<String, String> olapDimMemMap,
                                     String rowDims) {


        // rowDims has the form "dim@member!!dim@member"; every pair must equal the map's value,
        // and extra map entries are ignored. Example: "Entity@E01!!Account@A1" against
        // {Entity:E01, Account:A1, Year:FY1} gives true. Each segment needs an "@" followed by
        // text, or reading index 1 fails.
        boolean isSameDims = true;
        String[] dimArr = rowDims.split("!!");
        for (String dimStr : dimArr) {
            String[] dimStrArr = dimStr.split("@");
            String dimNum = dimStrArr[0];
            String dimMem = dimStrArr[1];
            String olapDimMem = olapDimMemMap.get(dimNum);
            if (StringUtils.isEmpty(olapDimMem) || !olapDimMem.equals(dimMem)) {
                isSameDims = false;
                break;
            }
        }
        return isSameDims;
    }

    /**
     * 根据模型Id获取所有自定义维度
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        // A HashMap, so iteration order is not the dimension order, unlike the LinkedHashMap in
        // getCustomDimsByBizModel.
        Map<String, Dimension> customDimMap = new HashMap<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            customDimList.add(dimension);
        }

        // Keys are customdim1..n over non-preset dimensions, the same numbering as
        // buildCustomDimInfo without the "adj" prefix.
        int seq = 1;
        for (Dimension dimension : customDimList) {
            customDimMap.put("customdim" + seq++, dimension);
        }

        return customDimMap;
    }

    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        // LinkedHashMap keeps customdim1..n in the business model's dimension order.
        Map<String, Dimension> customDimMap = new LinkedHashMap<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            customDimList.add(dimension);
        }

        int seq = 1;
        for (Dimension dimension : customDimList) {
            customDimMap.put("customdim" + seq++, dimension);
        }

        return customDimMap;
    }


    /**
     * 根据行的数据集Id获取所有自定义维度
     *
     * @param customDimMap 所有自定义维度集合
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId,
                                                                Map<String, Dimension> customDimMap) {

        // Keeps the entries of customDimMap whose dimension id belongs to the dataset, reusing the
        // caller's keys. Entries come out in the dataset's dimension order, whatever order
        // customDimMap has.
        Map<String, Dimension> rowCustomDimMap = new LinkedHashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (dimension.isPreset()) {
                continue;
            }
            customDimList.add(dimension);
        }

        for (Dimension dimension : customDimList) {
            Long dimensionId = dimension.getId();
            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                String dimKey = entry.getKey();
                Dimension customDim = entry.getValue();
                Long id = customDim.getId();
                if (id.equals(dimensionId)) {
                    rowCustomDimMap.put(dimKey, customDim);
                    break;
                }
            }

        }

        return rowCustomDimMap;
    }

    /**
     * 校验单据状态
     */
    public static boolean verifyBillStatus(DynamicObject[] dataEntities) {

        // Only the first entity is checked. Status "E" throws KDBizException; every other outcome
        // returns true, so the method never returns false.
        if (dataEntities != null && dataEntities.length > 0) {
            DynamicObject dataEntity = dataEntities[0];
            String status = dataEntity.getString("billstatus");
            if ("E".equals(status)) {
                throw new KDBizException(ResManager.loadKDString("单据已审核完成，无法再次审核，请检查工作流配置。", "AdjustHelper_1", "epm-eb-business"));
            }
        }
        return true;
    }

    /**
     * 生成动态对象
     */
    public static void refactorDynamicObject(DynamicObject doc,
                                             List<String> entryEntityKeys,
                                             Map<String, Dimension> customDimJsonMap) {

        // For each detail row, keeps only listed keys that have a value and an entry in
        // customDimJsonMap; all other listed keys end up null.
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);

        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, DynamicObject> newDynamicObjMap = new HashMap<>(16);
            //先转存要保存的动态维度，并从实体清除动态维度字段
            for (String entryEntityKey : entryEntityKeys) {
                DynamicObject object = (DynamicObject) dynamicObject.get(entryEntityKey);
                Dimension customDimension = customDimJsonMap.get(entryEntityKey);
                if (object != null && customDimension != null) {

                    newDynamicObjMap.put(entryEntityKey, object);
                }
                // Every listed key is cleared first, kept or not; the second loop writes the kept
                // values back. A key with a value but no matching dimension therefore ends up
                // null.
                dynamicObject.set(entryEntityKey, null);
            }

            //转存到新建的对象上保存入库
            for (Map.Entry<String, DynamicObject> entry : newDynamicObjMap.entrySet()) {
                dynamicObject.set(entry.getKey(), entry.getValue());
            }

        }

    }

    public static boolean isEb(Long modelId) {

        // True when the model's report type equals the EB application type index.
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();

        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    public static boolean isAllowSameDim(Long modelId, String billType) {

        // A billType equal to the adjust type reads BG051, any other value reads BG053. The next
        // two methods follow the same choice with BG003/BG006 and BG052/BG054.
        ParamEnum paramEnum = EbAdjBillTypeEnum.adjust.getNumber().equals(billType)
                ? ParamEnum.BG051 : ParamEnum.BG053;

        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }

    public static boolean isAllowNegative(Long modelId, String billType) {

        ParamEnum paramEnum = EbAdjBillTypeEnum.adjust.getNumber().equals(billType)
                ? ParamEnum.BG003 : ParamEnum.BG006;

        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }

    public static boolean isAllowOnOrderBill(Long modelId, String billType) {

        ParamEnum paramEnum = EbAdjBillTypeEnum.adjust.getNumber().equals(billType)
                ? ParamEnum.BG052 : ParamEnum.BG054;

        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }

    /**
     * Default view of the Entity dimension for the business model.
     */
    public static Long getDefaultOrgViewId(Long modelId, Long bizModelId) {

        return getDimDefaultViewId(modelId, bizModelId, SysDimensionEnum.Entity.getNumber());
    }

    public static Long getDimDefaultViewId(Long modelId, Long bizModelId, String dimNumber) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        // Null when the business model assigns no view to this dimension number.
        return dimViewMap.get(dimNumber);
    }

    /**
     * Gathers the ids of referenced objects from every row and listed key, grouped by object type,
     * then loads each type with one loadFromCache call. The merged map is keyed by id alone, so an
     * id shared by two types keeps whichever type loaded last. Values under the listed keys that
     * are not DynamicObjects are ignored; a null collection returns null.
     */
    public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail, List<String> entryEntityKeys) {
        if (adjdetail == null)
            return null;

        Map<Object, DynamicObject> cacheDynamicObject = new HashMap<>(16);
        Map<DynamicObjectType, Set<Object>> needQueryObj = new HashMap<>(16);
        for (DynamicObject dynamicObject : adjdetail) {
            for (String entryEntityKey : entryEntityKeys) {
                Object o = dynamicObject.get(entryEntityKey);
                if (o instanceof DynamicObject) {
                    DynamicObjectType dynamicObjectType = ((DynamicObject) o).getDynamicObjectType();
                    Object id = ((DynamicObject) o).get("id");
                    // Creates the id set the first time a type appears; the put stores it again
                    // each time, which has no effect after the first.
                    Set<Object> longs = needQueryObj.get(dynamicObjectType);
                    if (longs == null) {
                        longs = new HashSet<>(16);
                    }
                    longs.add(id);
                    needQueryObj.put(dynamicObjectType, longs);
                }
            }
        }
        for (Map.Entry<DynamicObjectType, Set<Object>> entry : needQueryObj.entrySet()) {
            DynamicObjectType key = entry.getKey();
            Set<Object> value = entry.getValue();
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), key);
            cacheDynamicObject.putAll(objectDynamicObjectMap);
        }

        return cacheDynamicObject;
    }

    /**
     * 规则中的的业务实体维度
     */
    public static Set<String> getEntityMembersByAdjustRule(IModelCacheHelper modelCacheHelper,
                                                           MemberPropCache memberPropCache, String ruleEntity,
                                                           Long entityViewId) {
        // ruleEntity has the form "number!!type", plus "!!scope" for member entries. Property
        // entries give the Entity members in entityViewId that carry the property value named by
        // the number. Member entries give getMember's result for the parsed scope. Any other type
        // gives an empty set.
        Set<String> entityMembers = new HashSet<>(16);
        String[] dimMemArr = ruleEntity.split("!!");
        String memNum = dimMemArr[0];
        String memType = dimMemArr[1];
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)) {
            //属性
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            // propertyValue is used without a null check, so the rule's property value must exist
            // in the cache.
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), memNum);
            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(
                    dimension.getId(),
                    entityViewId,
                    propertyValue.getId());
            if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                Set<String> memberNumbers = membersByPropValues.stream()
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                entityMembers.addAll(memberNumbers);
            }
        } else if (RangeF7PropertyCataEnum.Member.getIndex().equals(memType)) {
            //维度
            int memScope = Integer.parseInt(dimMemArr[2]);
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                    entityViewId, memNum, memScope);
            if (CollectionUtils.isNotEmpty(memberList)) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                entityMembers.addAll(memberNumbers);
            }
        }
        return entityMembers;
    }


    /**
     * 规则中的的科目成员
     */
    public static Set<String> getAccountMembersByAdjustRule(IModelCacheHelper modelCacheHelper,
                                                            MemberPropCache memberPropCache,
                                                            DynamicObjectCollection ruleDetailList,
                                                            String adjustEntity,
                                                            Long entityViewId) {
        // A rule row with entity entries applies only when adjustEntity is empty or among the
        // row's expanded entity members; a row without entity entries always applies. An
        // applicable row with no accounts adds every leaf account of its dataset. Otherwise its
        // "number!!scope" account entries are collected and expanded after the loop.
        Set<String> accountMembers = new HashSet<>(16);
        Set<String> ruleAccountSet = new HashSet<>(16);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
        for (DynamicObject ruleDetail : ruleDetailList) {
            String entityStr = ruleDetail.getString("entity");
            if (StringUtils.isNotEmpty(entityStr)) {
                Set<String> entityMemSet = new HashSet<>(16);
                String[] dimMemberArr = entityStr.split(";");
                for (String dimMember : dimMemberArr) {
                    Set<String> entityMembersByAdjustRule = getEntityMembersByAdjustRule(modelCacheHelper,
                            memberPropCache, dimMember, entityViewId);
                    entityMemSet.addAll(entityMembersByAdjustRule);
                }
                //调整单据业务实体为空，或包含在规则的业务实体中时，才取该规则行的科目
                if (StringUtils.isEmpty(adjustEntity) || entityMemSet.contains(adjustEntity)) {
                    String ruleAccountStr = ruleDetail.getString("account");
                    if (StringUtils.isEmpty(ruleAccountStr)) {
                        DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                        if (dataset == null) {
                            // Null, not an empty set, when an applicable row has neither accounts
                            // nor a dataset. This ends the scan, so later rows are not read.
                            return null;
                        }
                        List<Member> members = dimension.getAllMembersByDataSetId(dataset.getLong("id"));
                        Set<String> memberNumbers = members.stream()
                                .filter(m -> m.isLeaf())
                                .map(m -> m.getNumber())
                                .collect(Collectors.toSet());
                        accountMembers.addAll(memberNumbers);

                    } else {
                        String[] ruleAccountArr = ruleAccountStr.split(";");
                        ruleAccountSet.addAll(Arrays.asList(ruleAccountArr));
                    }
                }
            } else {
                String ruleAccountStr = ruleDetail.getString("account");
                if (StringUtils.isEmpty(ruleAccountStr)) {
                    DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                    if (dataset == null) {
                        return null;
                    }
                    List<Member> members = dimension.getAllMembersByDataSetId(dataset.getLong("id"));
                    Set<String> memberNumbers = members.stream()
                            .filter(m -> m.isLeaf())
                            .map(m -> m.getNumber())
                            .collect(Collectors.toSet());
                    accountMembers.addAll(memberNumbers);

                } else {
                    String[] ruleAccountArr = ruleAccountStr.split(";");
                    ruleAccountSet.addAll(Arrays.asList(ruleAccountArr));
                }
            }
        }
        // The collected entries are deduplicated by the set and expanded in view 0L; the scope
        // part is parsed as an int.
        for (String dimMem : ruleAccountSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                    0L, memNum, memScope);
            if (CollectionUtils.isNotEmpty(memberList)) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                accountMembers.addAll(memberNumbers);
            }
        }
        return accountMembers;
    }


    /**
     * 规则中的的普通维度
     */
    public static Set<String> getDimMembersByAdjustRule(IModelCacheHelper modelCacheHelper,
                                                        DynamicObjectCollection ruleDetailList,
                                                        String adjustAccount,
                                                        String dimKey,
                                                        String dimNum,
                                                        Long dimViewId) {
        // Builds the allowed members of dimension dimNum from each rule row's dimKey field. A row
        // with account entries applies when adjustAccount is empty or among the expanded accounts.
        // A row without accounts applies when adjustAccount is empty or belongs to the row's
        // dataset.
        Set<String> dimMembers = new HashSet<>(16);
        Set<String> ruleDimSet = new HashSet<>(16);
        for (DynamicObject ruleDetail : ruleDetailList) {
            DynamicObject ruleDataset = ruleDetail.getDynamicObject("dataset");
            // Any row without a dataset returns null at once, before its accounts are even
            // checked.
            if (ruleDataset == null) {
                return null;
            }
            String ruleAccountStr = ruleDetail.getString("account");
            if (StringUtils.isNotEmpty(ruleAccountStr)) {
                Set<String> accountMemSet = new HashSet<>(16);
                String[] accountMemberArr = ruleAccountStr.split(";");
                for (String accountMember : accountMemberArr) {
                    String[] dimMemArr = accountMember.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                            0L, memNum, memScope);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        List<String> memberNumbers = memberList.stream()
                                .map(BaseCache::getNumber).collect(Collectors.toList());
                        accountMemSet.addAll(memberNumbers);
                    }
                }
                if (StringUtils.isNotEmpty(adjustAccount)) {
                    if (accountMemSet.contains(adjustAccount)) {
                        String dimMemberStr = ruleDetail.getString(dimKey);
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            // An applicable row with an empty dimKey value returns null rather
                            // than an empty set.
                            return null;
                        }
                        String[] dimMemberArr = dimMemberStr.split(";");
                        ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                    }
                } else {
                    String dimMemberStr = ruleDetail.getString(dimKey);
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    }
                    String[] dimMemberArr = dimMemberStr.split(";");
                    ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                }

            } else {
                if (StringUtils.isEmpty(adjustAccount)) {
                    String dimMemberStr = ruleDetail.getString(dimKey);
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    }
                    String[] dimMemberArr = dimMemberStr.split(";");
                    ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                } else {
                    // Looks up the bill's account with a null view to read its dataset id.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, adjustAccount);
                    if (member == null) {
                        // An unknown account, or one from another dataset, skips this rule row
                        // instead of failing.
                        continue;
                    }
                    Long billDatasetId = member.getDatasetId();
                    Long ruleDatasetId = ruleDetail.getLong("dataset.id");
                    if (!ruleDatasetId.equals(billDatasetId)) {
                        continue;
                    }
                    String dimMemberStr = ruleDetail.getString(dimKey);
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    }
                    String[] dimMemberArr = dimMemberStr.split(";");
                    ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                }

            }
        }
        // Created lazily, only when a property-type entry appears.
        MemberPropCache memberPropCache = null;

        for (String dimMem : ruleDimSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            String memType;
            String range;
            // More than three parts are read as number!!type!!range. Shorter entries are read as
            // number!!range of member type; a three-part entry also falls here, taking its second
            // part as the range. Example: "D01!!2" is member D01 with scope 2.
            if (dimMemArr.length > 3) {
                memType = dimMemArr[1];
                range = dimMemArr[2];
            } else {
                memType = RangeF7PropertyCataEnum.Member.getIndex();
                range = dimMemArr[1];
            }
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)) {
                //属性
                if (memberPropCache == null) {
                    memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, memNum);
                List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(
                        dimension.getId(),
                        dimViewId,
                        propertyValue.getId());
                if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                    Set<String> memberNumbers = membersByPropValues.stream()
                            .map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimMembers.addAll(memberNumbers);
                }
            } else {
                //维度
                int memScope = Integer.parseInt(range);
                List<Member> memberList = modelCacheHelper.getMember(dimNum, dimViewId, memNum, memScope);
                if (CollectionUtils.isNotEmpty(memberList)) {
                    List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    dimMembers.addAll(memberNumbers);
                }
            }
        }
        return dimMembers;
    }

    /**
     * 获取编码前缀相同的预算期间编码
     */
    public static Set<String> getBudgetPeriodNumbers(Long modelId, String dataTypeNumber) {
        // Returns leaf budget periods only for a rolling-budget data type, whose long number
        // starts with "DataType!RollBudget!". A missing data type or any other type gives an empty
        // set.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", dataTypeNumber);
        DynamicObject dataType = QueryServiceHelper.queryOne("epm_datatypemembertree", "longnumber", qFilter.toArray());
        boolean isRollBudget = false;
        if (dataType != null) {
            String longNumber = dataType.getString("longnumber");
            if (longNumber.startsWith("DataType!RollBudget!")) {
                isRollBudget = true;
            }
        }
        Set<String> periodNumbers = new HashSet<>(16);
        // Uses the first ten characters of the data type number as the lower bound. Example: a
        // twelve-character number "ABCDEFGHIJKL" gives the bound "ABCDEFGHIJ". Numbers of ten
        // characters or fewer give an empty set.
        if (isRollBudget && dataTypeNumber.length() > 10) {
            String periodPrefix = dataTypeNumber.substring(0, 10);
            QFilter periodFilter = new QFilter("model", "=", modelId);
            // ">=" compares the number column as text, so every leaf period sorting at or after
            // the bound is included, not only those sharing the prefix.
            periodFilter.and("number", ">=", periodPrefix);
            periodFilter.and("isleaf", "=", "1");
            DynamicObjectCollection budgetPeriods = QueryServiceHelper.query("epm_bperiodmembertree", "number", periodFilter.toArray());
            for (DynamicObject budgetPeriod : budgetPeriods) {
                periodNumbers.add(budgetPeriod.getString("number"));
            }
        }
        return periodNumbers;
    }


    /**
     * 调整单 明细行 校验 是否 有内部公司 是否在此调整方案里面,不在就返回错误信息
     */
    public static String checkAdjustRuleIc(IAdjustValidatorSource adjustSource) {
        // Same check, taking the rule rows from the source itself.
        return checkAdjustRuleIc(adjustSource, adjustSource.getAdjustRuleInfo());
    }

    /**
     * 单据 头部存在内部公司
     */
    public static String checkEntryIC(IAdjustValidatorSource adjustSource) {
        // Null means the check passes; otherwise the tip text is returned. A null source or empty
        // entry list passes.
        if (adjustSource==null) return null;
        DynamicObjectCollection entryEntity = adjustSource.getEntryEntity(ENTRY_ENTITY);
        if (entryEntity == null
                || entryEntity.isEmpty()) {
            return null;
        }

        // When the internal company dimension is shown on the header, entries are not checked.
        if (adjustSource.isShowIC())
            return null;//有开 内部公司控制维度 ，单独使用头部 ，不需要在分录上使用此维度

        for (DynamicObject entry:entryEntity) {
            // If a row has no adjinternalcompany property the check stops and passes, without
            // looking at later rows.
            if (!entry.containsProperty("adjinternalcompany")) {//分录中无内部公司字段
                return null;
            }
            String ic = entry.getString("adjinternalcompany.number");
            // The first row with an internal company other than "ICNone" yields the tip; later
            // rows are not checked.
            if (StringUtils.isNotEmpty(ic) && !"ICNone".equals(ic)) {
                String paramString = getParamString(adjustSource);
                return BusinessTipUtils.adjustICEntry(paramString);
            }
        }
        return null;
    }
    /**
     * 调整单 明细行 校验 是否 有内部公司 是否在此调整方案里面,不在就返回错误信息
     */
    public static String checkAdjustRuleIc(IAdjustValidatorSource adjustSource, DynamicObjectCollection ruleDetailList) {
        if (adjustSource==null)
            return null;
        return checkAdjustRuleIc(adjustSource.isShowIC(), adjustSource.getFormType(), ruleDetailList);
    }

    /**
     * Null means the check passes. Fails with the BG090 tip when any rule row's internalcompany
     * field holds an entry other than "ICNone" over an accepted range; hasNotICNone decides this.
     */
    public static String checkAdjustRuleIc(boolean isShowIc, String formType, DynamicObjectCollection ruleDetailList) {
        if (ruleDetailList == null
                || ruleDetailList.isEmpty()) {
            return null;
        }

        if (isShowIc)
            return null;//有开 内部公司控制维度 ，单独使用头部 ，不需要在维度上使用此维度


        String paramString = getParamString(formType);
        for (DynamicObject ruleDetail : ruleDetailList) {
            String ic = ruleDetail.getString("internalcompany");
            if (hasNotICNone(ic)) {
                return BusinessTipUtils.adjustICParam(paramString);
            }
        }
        return null;
    }

    @NotNull
    public static String getParamString(IAdjustValidatorSource adjustSource) {
        return getParamString(adjustSource.getFormType());
    }

    /**
     * billtype is not read; the result is always the name of BG090.
     */
    @NotNull
    public static String getParamString(String billtype) {
        return ParamEnum.BG090.name();
    }

    /**
     * 支持分录上的内部公司
     */
    public static boolean hasNotICNone(String ic) {
        // True at the first non-empty entry that is not "ICNone" with range ONLY, DIRECTSUB or
        // ALL. The range part is read only when the number is "ICNone", because && short-circuits.
        // Example: "ICNone!!r;IC01!!r" returns true at the second entry; an empty string returns
        // false.
        if (StringUtils.isNotEmpty(ic)) {
            String[] ics = ic.split(";");
            for (String _ic : ics) {
                if (StringUtils.isNotEmpty(_ic)) {
                    String[] _icArr = _ic.split("!!");
                    if ("ICNone".equals(_icArr[0])
                            && (RangeEnum.ONLY.getIndStr().equals(_icArr[1])
                            || RangeEnum.DIRECTSUB.getIndStr().equals(_icArr[1])
                            || RangeEnum.ALL.getIndStr().equals(_icArr[1]))) {
                        continue;
                    }

                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAdjustCheckIC(Long model, Long bizModel, String formtype) {
        // Two steps: the form type's internal-company parameter must be on, and a
        // control-dimension record must exist for this model and business model naming the
        // internal company dimension's id.
        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(model, formtype);
        if (isShowIC) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", model);
            qfBuilder.and("businessmodel", "=", bizModel);
            qfBuilder.and("entryentity.dimensionid", "=", ModelCacheContext.getOrCreate(model).getDimension(SysDimensionEnum.InternalCompany.getNumber()).getId());
            isShowIC = QueryServiceHelper.exists("eb_bgmcontroldimension", qfBuilder.toArray());
        }
        return isShowIC;
    }

    /**
     * 容差值
     */
    public static BigDecimal getToleranceValue(Long modelId) {
        // Starts at zero; any exception from the lookup or the cast leaves it at zero. A null
        // child value is cast to null and returned as null.
        BigDecimal tolerance = BigDecimal.ZERO;
        try {
            tolerance = (BigDecimal) ParamQueryServiceHelper.getChildValue(modelId, ParamEnum.BG093, "tolerance");
        } catch (Exception e) {
        }
        return tolerance;
    }
}
