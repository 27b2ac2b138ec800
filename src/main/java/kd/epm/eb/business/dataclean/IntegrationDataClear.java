/*
 * Deletes a model's cube data for an explicit member range per dimension. execute builds a fresh
 * instance and then runs three steps. init loads the model cache and dataset and expands each
 * dimension's member scopes into member numbers. valid checks dimension completeness, write
 * permission and data locks. action deletes through BgmdShrekDao. Each step reads fields set by
 * init, so the order is required, and any exception becomes a failed DataCleanResult instead of
 * propagating.
 */
package kd.epm.eb.business.dataclean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.bgmddatalock.domain.DataLockCheckResult;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.epbs.business.model.member.bean.MemberScope;

import org.jetbrains.annotations.NotNull;

/**
 * 描述：合并集成集成数据清理
 */
public class IntegrationDataClear {
    private static final Log log = LogFactory.getLog(IntegrationDataClear.class);
    private IModelCacheHelper modelCacheHelper;
    private Dataset dataset;
    /**
     * Dimension number to the expanded member numbers; it is both the validation input and the
     * delete filter.
     */
    private Map<String,Set<String>> memberNumberMap;

    public static DataCleanResult execute(@NotNull Map<String, List<MemberScope>> memberScopeMap, @NotNull Long modelId, @NotNull Long datasetId) {
        DataCleanResult result = new DataCleanResult();
        IntegrationDataClear clear = new IntegrationDataClear();
        try {
            clear.init(memberScopeMap, modelId, datasetId);
            clear.valid();
            clear.action();
            result.setSuss(true);
        } catch (Exception e) {
            // KDBizException marks expected validation failures, so only other exceptions are
            // logged as errors; the message may be null.
            if(!(e instanceof KDBizException)) {
                log.error("IntegrationDataClearError", e);
            }
            result.setSuss(false);
            result.setErrorMessage(e.getMessage());

        }
        return result;
    }

    private void init(@NotNull Map<String, List<MemberScope>> memberScopeMap, @NotNull Long modelId, @NotNull Long datasetId){
        modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        dataset=modelCacheHelper.getDataSet(datasetId);
        // An unknown dataset id fails here, before any member expansion.
        if(dataset==null){
            throw new KDBizException(ResManager.loadKDString("%1$s数据集不存在。", "IntegrationDataClear_5", "epm-eb-business", datasetId));
        }
        parseMemberRange(memberScopeMap);
     }

    /**
     * Each scope's number and scope are expanded through the view bound to the dataset's business
     * model, and duplicates collapse in the set. A dimension whose scope list is null or empty, or
     * whose expansion yields no members, is rejected rather than treated as all members.
     */
    private void parseMemberRange(Map<String, List<MemberScope>> memberScopeMap){
        // Replaced on each call, so no members from an earlier parse carry over.
        memberNumberMap = new HashMap<>(memberScopeMap.size());
        Long busModelId = getBizModelId();
        for(Map.Entry<String, List<MemberScope>> entry : memberScopeMap.entrySet()){
            String dimNumber=entry.getKey();
            List<MemberScope> memberScopeList=entry.getValue();
            Set<String> memberNumberSet = new HashSet<>(16);
            if(memberScopeList!=null && !memberScopeList.isEmpty()){
                Long viewId= modelCacheHelper.getViewByBusModelAndDimNumber(busModelId,dimNumber);
                for(MemberScope memberScope : memberScopeList){
                    List<Member> memberList=modelCacheHelper.getMember(dimNumber,viewId,memberScope.getNumber(),memberScope.getScope());
                    if(memberList!=null){
                        memberList.forEach(member -> memberNumberSet.add(member.getNumber()));
                    }
                }
            }
            if(memberNumberSet.isEmpty()){
                throw new KDBizException( ResManager.loadKDString("%1$s维度的成员范围为空。", "IntegrationDataClear_2", "epm-eb-business", dimNumber));
            }
            memberNumberMap.put(dimNumber,memberNumberSet);
        }
    }

    /**
     * The first failing check throws, so later checks do not run.
     */
    private void valid(){
        checkCompleteDim();
        checkMemberPerm();
        checkDataLock();
    }

    private void action(){
        BgmdShrekDao instance = BgmdShrekDao.getInstance();
        // Runs only after every check has passed; the cube number and the per-dimension member
        // sets are handed to the delete.
        instance.delete(modelCacheHelper.getModelobj(),
                ShrekOlapUtils.getCubeNumber(dataset),
                memberNumberMap);
    }

    /**
     * 校验是否缺少维度
     */
    private void checkCompleteDim(){
        List<String>  dimensions=dataset.getDimensionList();
        // Only missing dimensions are rejected here; extra keys that the dataset does not contain
        // pass this check.
        List<String>  noExistDim=dimensions.stream().filter(number->!memberNumberMap.containsKey(number)).collect(Collectors.toList());
        if(!noExistDim.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("清数范围中缺少%1$s维度。", "IntegrationDataClear_4", "epm-eb-business", noExistDim));
        }
    }

    private void checkMemberPerm(){
        Long userId= UserUtils.getUserId();
        Long modelId=getModelId();
        Long busModelId=getBizModelId();
        for(Map.Entry<String, Set<String>>  memberNumberEntry:memberNumberMap.entrySet()){
            String dimNumber=memberNumberEntry.getKey();
            Set<String> memberNumbers=memberNumberEntry.getValue();
            Long viewId=modelCacheHelper.getViewByBusModelAndDimNumber(busModelId,dimNumber);

            Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(userId,
                    dimNumber,
                    modelId,
                    busModelId,
                    viewId,
                    DimMembPermType.WRITE,
                    true
            );
            // A null permission set skips the check for that dimension, while an empty set makes
            // every member count as unpermitted.
            if(permMembNumbers!=null){
                Set<String> noPermMemberNumbers = new HashSet<>(16);
                // All unpermitted members of a dimension are collected so that one error lists
                // them together; only the first failing dimension is reported.
                for(String memberNumber : memberNumbers){
                    if(!permMembNumbers.contains(memberNumber)){
                        noPermMemberNumbers.add(memberNumber);
                    }
                }
                if(!noPermMemberNumbers.isEmpty()){
                    throw new KDBizException( ResManager.loadKDString("没有%1$s维度的成员%2$s的数据权限。", "IntegrationDataClear_3", "epm-eb-business", dimNumber,noPermMemberNumbers));
                }
            }
        }
    }

    private void checkDataLock() {
        IDataLockChecker checker= DataLockService.getInstance().getChecker(getModelId(),getDataSetId());
        DataLockCheckResult checkResult = checker.check(memberNumberMap);
        // A null check result is treated the same as unlocked.
        if (checkResult != null && checkResult.isLocked()) {
            // 提示被谁的方法给锁的
            DynamicObject schemeObj = QueryServiceHelper.queryOne("bgmd_datalockcase", "name",
                    new QFilter("id", "=", checkResult.getLockedSchemeId()).toArray());
            String schemeName = null;
            // When no bgmd_datalockcase row matches, the message falls back to the scheme id.
            if (schemeObj != null) {
                schemeName = schemeObj.getString("name");
            } else {
                schemeName = checkResult.getLockedSchemeId().toString();
            }
            String errorMessage=ResManager.loadKDString("范围%1$s已被数据锁定方案%2$s锁定。", "IntegrationDataClear_1",
                    "epm-eb-business", checkResult.getLockedMemberRange(), schemeName);
            throw new KDBizException( errorMessage);
        }
    }

    private Long getModelId(){
        return modelCacheHelper.getModelobj().getId();
    }

    private Long getDataSetId(){
        return dataset.getId();
    }

    private Long getBizModelId(){
        return dataset.getBusModelId();
    }
}
