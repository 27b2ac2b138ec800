/*
 * Routes every budget-control call to one worker class: RequestBudgetImpl, ReturnBudgetImpl,
 * CloseBudgetImpl, ReopenBudgetImpl, QueryBalanceImpl, QueryMappingsImpl, BeyondBalanceImpl,
 * PreDeductBudgetImpl or BudgetTransactionImpl. Each public method first checks its input, mostly
 * through the inherited checkBizParam. It then builds a new ControlParameter and attaches one calc
 * parameter that describes the shape of the input: a bill id, a DynamicObject, a list of maps, an
 * entry id, a set of ids or member combinations. Next it sets flags on that parameter or on its
 * control and data managers, usually passes it to writeControlLog, and hands it to the worker. The
 * worker's result is returned unchanged. Calls share no state except the static logger, and each
 * call owns its own parameter object.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.limiting.LimitingUtils;
import kd.epm.eb.control.eums.ControlOperationEnum;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.BatchControlParameter;
import kd.epm.eb.control.impl.BeyondBalanceImpl;
import kd.epm.eb.control.impl.BudgetTransactionImpl;
import kd.epm.eb.control.impl.CalcBizIdParameter;
import kd.epm.eb.control.impl.CalcBizIdSetParameter;
import kd.epm.eb.control.impl.CalcEntryIdParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.CloseBudgetImpl;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.PreDeductBudgetImpl;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.QueryMappingsImpl;
import kd.epm.eb.control.impl.ReopenBudgetImpl;
import kd.epm.eb.control.impl.RequestBudgetImpl;
import kd.epm.eb.control.impl.ReturnBudgetImpl;
import kd.epm.eb.control.utils.QueryFieldByBill;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 预算控制调用实现
 */
public class BgControlCallerImpl extends AbstractBgControlCaller {
    
    /**
     * Used only by the member-combination balance queries and checkMemberSize, for their info,
     * warn and error output.
     */
    private static final Log log = LogFactory.getLog(BgControlCallerImpl.class);
    
    /**
     * Both entity number and bill id are checked before operation. All three go into
     * CalcBizIdParameter, so the worker gets only identifiers and no loaded bill object.
     */
    @Override
    public IControlResult requestBudget(String entityNumber, String bizId, String operation)
    {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        // writeControlLog is called after the calc parameter is attached and before
        // RequestBudgetImpl is built, so it receives the fully prepared parameter even if the
        // request later throws.
        writeControlLog(parameter,operation);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    /**
     * Differs from the deprecated DynamicObject overload in two ways: the userRequest flag is set
     * to true, and no plugin-operation check is made.
     */
    @Override
    public IControlResult requestBudgetUser(DynamicObject bizObj, String operation)
    {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setUserRequest(true);
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        writeControlLog(parameter,operation);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    /**
     * Deprecated single-object request. It sets the forPlugin flag only when the operation equals
     * the occupation-plugin or execute-plugin number. Every other operation string leaves
     * forPlugin at whatever ControlParameter starts with.
     */
    @Override
    @SdkDeprecated
    public IControlResult requestBudget(DynamicObject bizObj, String operation)
    {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        if (ControlOperationEnum.OCCUPATIONPLUGIN.getNumber().equals(operation) || ControlOperationEnum.EXECUTEPLUGIN.getNumber().equals(operation)) {
            parameter.getControlManager().setForPlugin(true);
        }
        writeControlLog(parameter,operation);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    /**
     * Requests each bill in turn through the deprecated single-object overload. The whole array
     * and the operation are checked once up front, and each element is checked again inside that
     * call.
     */
    @Override
    public IControlResult requestBudget(DynamicObject[] bizObjects, String operation) {
        checkBizParam(bizObjects);
        checkBizParam(operation);
        IControlResult result = null;
        // result is null only on the first pass, so the first element always runs. After that the
        // loop goes on only while the previous call succeeded. Example: with three bills where the
        // second fails, the third is never requested and the second's result is returned. Bills
        // already processed are not undone here. If an empty array gets past checkBizParam, the
        // loop never runs and null is returned.
        for (int i = 0; i < bizObjects.length && (result == null || result.isSuccess()); i++) {
            result = requestBudget(bizObjects[i], operation);
        }
        return result;
    }
    
    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operation, String upstreamId) {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        // Both null and empty upstreamId leave the data manager's upstream id untouched.
        // getControlParameter only tests for null.
        if (StringUtils.isNotEmpty(upstreamId)) {
            parameter.getDataManager().setUpstreamId(upstreamId);
        }
        writeControlLog(parameter,operation);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    /**
     * Same path as requestBudget by bill id, still through RequestBudgetImpl.requestBudget. The
     * only difference is that negativeOcc is set to true.
     */
    @Override
    public IControlResult negativeBudget(String entityNumber, String bizId, String operation)
    {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setNegativeOcc(true);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        writeControlLog(parameter,operation);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    @Override
    public IControlResult negativeBudget(DynamicObject bizObj, String operation)
    {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setNegativeOcc(true);
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        writeControlLog(parameter,operation);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    /**
     * Delegates with writeoffMaps null, then with applier null and isNegativeOcc false, through
     * the two overloads below.
     */
    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry)
    {
        return this.occupationBudget(bizObjMaps, upstreamId, isdelEntry, null);
    }
    
    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps)
    {
        return this.occupationBudget(bizObjMaps, upstreamId, isdelEntry, writeoffMaps, null, false);
    }
    
    /**
     * getControlParameter does the checking, logging and flag setup. Passing the literal
     * "occupationBudget" is what turns on the occupation flag there.
     */
    @Override
    public IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps, String budgetappliernumber, boolean isNegativeOcc)
    {
        IControlParameter parameter = this.getControlParameter(bizObjMaps, "occupationBudget", upstreamId, isdelEntry,
                writeoffMaps, budgetappliernumber);
        // Set after getControlParameter returns, so this caller-supplied value is the one the
        // worker sees.
        parameter.getControlManager().setNegativeOcc(isNegativeOcc);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    /**
     * Delegates with writeoffMaps null and then applier null. Unlike occupation, there is no
     * negative-occupation option on this path.
     */
    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry)
    {
        return this.executeBudget(bizObjMaps, upstreamId, isdelEntry, null);
    }
    
    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps)
    {
        return this.executeBudget(bizObjMaps, upstreamId, isdelEntry, writeoffMaps, null);
    }
    
    @Override
    public IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps, String budgetappliernumber)
    {
        // Any operation other than "occupationBudget" makes getControlParameter set the execute
        // flag, so this literal selects execution.
        IControlParameter parameter = this.getControlParameter(bizObjMaps, "executeBudget", upstreamId, isdelEntry,
                writeoffMaps, budgetappliernumber);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    /**
     * Same setup as the deprecated single-object request, except that calcBalance is switched off
     * and the plugin check is skipped.
     */
    @Override
    public IControlResult specialBudget(DynamicObject bizObj, String operation)
    {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        parameter.getControlManager().setCalcBalance(false);
        writeControlLog(parameter,operation);
        return new RequestBudgetImpl(parameter).requestBudget();
    }
    
    @Override
    public void returnBudget(String entityNumber, String bizId, String operation)
    {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        // Centralized query is turned off for returns. closeBudget by id leaves it at the
        // ControlParameter default.
        parameter.setQueryCentralized(false);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        // forPlugin is set only for the return-plugin operation number.
        if (ControlOperationEnum.RETURNPLUGIN.getNumber().equals(operation)) {
            parameter.getControlManager().setForPlugin(true);
        }
        writeControlLog(parameter,operation);
        new ReturnBudgetImpl(parameter).returnBudget();
    }
    
    /**
     * Two paths. When the inherited isReleaseByEntry accepts the list, one entry is returned
     * through CalcEntryIdParameter. Otherwise the whole list is wrapped in CalcObjectParameter
     * with operation "delete".
     */
    @Override
    public void returnBudget(List<Map<String, Object>> bizObjMaps)
    {
        if (isReleaseByEntry(bizObjMaps)) {
            // Only the first map is read on this path, and any further maps are ignored. The
            // values under "id", "bostype" and "entryId" are cast to String, so a non-String value
            // there throws ClassCastException.
            Map<String, Object> bizObject = bizObjMaps.get(0);
            String bizId = (String) bizObject.get("id");
            String entityNumber = (String) bizObject.get("bostype");
            String entryId = (String) bizObject.get("entryId");
            IControlParameter parameter = new ControlParameter();
            parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
            // The standard flag is set to false on both paths of this method, as on every
            // list-based path in this class.
            parameter.getControlManager().setStandard(false);
            writeControlLog(parameter,"returnEntryBudget");
            new ReturnBudgetImpl(parameter).returnBudget();
            return;
        }
        IControlParameter parameter = new ControlParameter();
        // On this path writeControlLog gets the raw list and runs before any flag or calc
        // parameter is set on the parameter.
        writeControlLog(parameter,bizObjMaps,"returnBudget");
        parameter.setQueryCentralized(false);
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        // The operation name comes from this literal, not from the caller. The worker always sees
        // "delete" for list-based returns.
        parameter.setOperation("delete");
        new ReturnBudgetImpl(parameter).returnBudget();
    }
    
    @Override
    public void closeBudget(String entityNumber, String bizId, String operation)
    {
        checkBizParam(entityNumber, bizId);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        // forPlugin is set only for the close-plugin operation number.
        if (ControlOperationEnum.CLOSEPLUGIN.getNumber().equals(operation)) {
            parameter.getControlManager().setForPlugin(true);
        }
        writeControlLog(parameter,operation);
        new CloseBudgetImpl(parameter).closeBudget();
    }

    @Override
    public void closeBudget(List<Map<String, Object>> bizObjMaps)
    {
        // Delegates with a null applier number.
        this.closeBudget(bizObjMaps, null);
    }

    @Override
    public void closeBudget(List<Map<String, Object>> bizObjMaps, String budgetappliernumber) {
        // Uses the same entry-level shortcut as returnBudget(List). It is logged as
        // "releaseEntryBudget", and only the first map's id, bostype and entryId are used.
        if (isReleaseByEntry(bizObjMaps)) {
            Map<String, Object> bizObject = bizObjMaps.get(0);
            String bizId = (String) bizObject.get("id");
            String entityNumber = (String) bizObject.get("bostype");
            String entryId = (String) bizObject.get("entryId");
            IControlParameter parameter = new ControlParameter();
            parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
            parameter.getControlManager().setStandard(false);
            writeControlLog(parameter, "releaseEntryBudget");
            new CloseBudgetImpl(parameter).closeBudget();
            return;
        }
        IControlParameter parameter = new ControlParameter();
        writeControlLog(parameter, bizObjMaps, "closeBudget");
        // The applier is set only on the batch path. On the entry shortcut above it stays at the
        // ControlParameter default, and it may be null here when reached from the one-argument
        // overload.
        parameter.setApplier(budgetappliernumber);
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        // The worker always receives the fixed operation "close" for list-based closes.
        parameter.setOperation("close");
        new CloseBudgetImpl(parameter).closeBudget();
    }
    
    @Override
    public void reopenBudget(String entityNumber, String bizId, String operation)
    {
        // Only entity number and bill id are checked. The operation goes into CalcBizIdParameter
        // exactly as given.
        checkBizParam(entityNumber, bizId);
        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, operation));
        writeControlLog(parameter,operation);
        new ReopenBudgetImpl(parameter).reopenBudget();
    }
    
    @Override
    public void reopenBudget(List<Map<String, Object>> bizObjMaps)
    {
        // The entry-level shortcut runs before checkBizParam, so the list is validated only on the
        // batch path below.
        if (isReleaseByEntry(bizObjMaps)) {
            Map<String, Object> bizObject = bizObjMaps.get(0);
            String bizId = (String) bizObject.get("id");
            String entityNumber = (String) bizObject.get("bostype");
            String entryId = (String) bizObject.get("entryId");
            IControlParameter parameter = new ControlParameter();
            parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
            parameter.getControlManager().setStandard(false);
            writeControlLog(parameter,"reopenEntryBudget");
            new ReopenBudgetImpl(parameter).reopenBudget();
            return;
        }
        checkBizParam(bizObjMaps);
        IControlParameter parameter = new ControlParameter();
        writeControlLog(parameter,bizObjMaps,"reopenBudget");
        parameter.setQueryCentralized(false);
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        // The operation name is fixed to "reopenBudget" regardless of the caller.
        parameter.setOperation("reopenBudget");
        new ReopenBudgetImpl(parameter).reopenBudget();
    }
    
    /**
     * Deprecated balance query by bill id. The operation is null, and the queryBalance flag tells
     * the shared parameter that this is a lookup.
     */
    @Override
    @SdkDeprecated
    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId)
    {
        checkBizParam(entityNumber, bizId);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryBalance();
    }
   
    /**
     * Delegates with a null business model id, which the overload below turns into 0.
     */
    public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId)
    {
        return queryMapping(entityNumber, bizIds, bizModelId, null);
    }
    
    public Map<String, List<IBudgetBalance>> queryMapping(String entityNumber, Set<String> bizIds, Long bizModelId,
            Long bussModelId)
    {
        // A null or empty id set returns an empty map at once, before any validation.
        if (bizIds == null || bizIds.isEmpty()) {
            return new HashMap<String, List<IBudgetBalance>>(1);
        }
        // A null business model id becomes 0L, so the batch parameter always gets a non-null
        // value.
        if (bussModelId == null) {
            bussModelId = 0L;
        }
        // Only the first id the set's iterator yields is checked and placed in CalcBizIdParameter.
        // The full set is passed separately through setBizIds. Example: for ids {"101", "102"},
        // one of them, depending on the set's iteration order, is checked, while both reach
        // QueryMappingsImpl.
        String bizId = bizIds.iterator().next();
        checkBizParam(entityNumber, bizId);
        IBatchControlParameter parameter = new BatchControlParameter();
        // 是否需要映射关系数据
        parameter.setNeedMappingData(true);
        parameter.setBizModelId(bizModelId);
        parameter.setBussModelId(bussModelId);
        parameter.setBizIds(bizIds);
        parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryMappingsImpl(parameter).queryMappings();
    }
    
    @Override
    @SdkDeprecated
    public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj)
    {
        // A null bill or a bill without a data entity type goes to
        // ControlException.errorDynamicObject before any parameter is built.
        if (bizObj ==null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryBalance();
    }
    
    
    /**
     * Builds the same parameter as queryBalance(DynamicObject) but calls queryDimenMember, which
     * returns the resolved control parameters instead of balances.
     */
    public Collection<IControlParam> queryDimensionMember(DynamicObject bizObj)
    {
        if (bizObj ==null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryDimenMember();
    }
    
    public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bizObj,Set<String> appilyValue)
    {
        if (bizObj ==null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        // The caller's values are added to the data manager's existing apply-field collection
        // before the query runs, so they narrow or extend which fields are considered.
        parameter.getDataManager().getApplyFields().addAll(appilyValue);
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryDimenMember();
    }
    
    /**
     * Returns the three-level map from QueryBalanceImpl.queryOrgNumbers exactly as produced,
     * including null.
     */
    public Map<String, Map<String, Map<String, String>>> queryOrgNumbers(DynamicObject bizObj)
    {
        if (bizObj ==null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, null));
        parameter.getControlManager().setQueryBalance(true);
        Map<String, Map<String, Map<String, String>>> map = new QueryBalanceImpl(parameter).queryOrgNumbers();
        return map;
    }
    
    /**
     * Returns the first non-empty innermost map, following the iteration order of both outer
     * levels.
     */
    public Map<String, String> queryOrgNumber(DynamicObject bizObj)
    {
        if (bizObj ==null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
        Map<String, Map<String, Map<String, String>>> map = this.queryOrgNumbers(bizObj);
        if (map == null || map.isEmpty()) {
            return new HashMap<>(1);
        }
        // Null sub-maps and null or empty inner maps are skipped. Example: {a: {x: {}, y: {k: v}}}
        // returns {k: v}. If nothing qualifies, a new empty HashMap is returned rather than null.
        for (Map<String, Map<String, String>> subMap : map.values()) {
            if (subMap == null) {
                continue;
            }
            for (Map<String, String> rMap : subMap.values()) {
                if (rMap == null || rMap.isEmpty()) {
                    continue;
                }
                return rMap;
            }
        }
        return new HashMap<>(1);
    }
    
    @Override
    @SdkDeprecated
    public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps)
    {
        // A null or empty list triggers the same errorDynamicObject call used for a missing bill.
        if (bizObjMaps ==null || bizObjMaps.isEmpty()) {
            ControlException.errorDynamicObject();
        }
        IControlParameter parameter = new ControlParameter();
        parameter.getControlManager().setStandard(false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps));
        parameter.getControlManager().setQueryBalance(true);
        return new QueryBalanceImpl(parameter).queryBalance();
    }
    
    @Override
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types) {
        // Delegates with hasQuerySetRule false.
        return queryBalance(modelId, members, types, false);
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types, boolean hasQuerySetRule) {
        // The size limit is checked before the null and empty tests, so an oversized list fails
        // even when modelId is null.
        this.checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        // A null model id or no members returns an empty mutable ArrayList without touching
        // QueryBalanceImpl. This overload has no try/catch, so worker exceptions reach the caller
        // unchanged.
        if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
            return balances;
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members, types, hasQuerySetRule);
        parameter.setCalcParameter(calcMemberParameter);
        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types, boolean hasQuerySetRule, Long businessModelId) {
        this.checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
            return balances;
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        // Same as the overload above, with the business model id added to CalcMemberParameter.
        CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId);
        parameter.setCalcParameter(calcMemberParameter);
        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }

    public Collection<IBudgetBalance> queryBalanceWithPageDim(Long modelId, Long businessModelId,
        List<Map<String, String>> members, List<String> pageDims) {
        // Called outside the try block, so the limit exception keeps its own message instead of
        // being replaced by the generic one.
        this.checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
                return balances;
            }
            IControlParameter parameter = new ControlParameter();
            // Every query flag here is fixed rather than taken from arguments: no control
            // exception suppression, default zero, no centralized query, actual control rules on,
            // periods filled.
            parameter.setNoCtrlException(Boolean.FALSE);
            parameter.setDefaultZero(Boolean.TRUE);
            parameter.setQueryCentralized(Boolean.FALSE);// 是否集中查询
            parameter.setHasQueryActControlRule(Boolean.TRUE);
            parameter.setNotFillPeriod(Boolean.FALSE);
            // 按月查询
            CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members,
                Collections.singletonList(BgControlSettingTypeEnum.MONTH.getNumber()), businessModelId);
            calcMemberParameter.setHasQuerySetRule(true);
            // Page dimension numbers reach the calc parameter only when OR filtering is enabled.
            // Otherwise pageDims is ignored.
            if (LimitingUtils.isEnableOrFilter()) {
                calcMemberParameter.setPageDimNumbers(pageDims);
            }
            parameter.setCalcParameter(calcMemberParameter);
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            // Error code EB090002 is rethrown as a new KDBizException built from the original
            // message, so callers see that text. Any other business error is logged and replaced
            // by the generic localized balance-query message.
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("query members balance by control rule error", e);
                throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
            }
        } catch (Exception e) {
            log.error("query members balance by control rule error", e);
            throw new KDBizException(
                ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
        }
    }

    public Collection<IBudgetBalance> queryBalanceWithPageDim(Long modelId, Long businessModelId,
        List<Map<String, String>> members) {
        // Supplies BgControlConstant.EXCLUDE_ORFILTER_DIMNUMBERS as the page dimensions, which
        // take effect only when OR filtering is enabled.
        return this.queryBalanceWithPageDim(modelId, businessModelId, members,
            BgControlConstant.EXCLUDE_ORFILTER_DIMNUMBERS);
    }
    
    @Override
    public IControlResult isBeyond(DynamicObject bizObj, String operation)
    {
        checkBizParam(bizObj);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(bizObj, operation));
        // The validBalance flag is set on the parameter, and BeyondBalanceImpl.isBeyond produces
        // the result.
        parameter.getControlManager().setValidBalance(true);
        return new BeyondBalanceImpl(parameter).isBeyond();
    }

    /**
     * Balance query for adjustment checks. Unlike the other wrapped overloads, a failure other
     * than EB090002 is only logged, and the method then returns the empty list. To a caller, such
     * a failure looks the same as a query that found no balances.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, Long businessModelId,
                                                   Map<String, BigDecimal> adjustValueMap,Map<String, BigDecimal> submitValueMap) {
        checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
                return balances;
            }
            log.info("adjustCheck adjustValueMap "+JSONUtils.toString(adjustValueMap)+" submitValueMap "+JSONUtils.toString(submitValueMap));
            // Sorts the caller's list in place before CalcMemberParameter receives it, so the
            // worker sees the sorted order and the caller's list stays reordered afterwards.
            sortMembersByPeriod(modelId,members);
            IControlParameter parameter = new ControlParameter();
            // Marks the parameter as an adjustment check and attaches the adjust and submit maps
            // exactly as logged above.
            parameter.setHasAdjustCheck(true);
            parameter.setQueryCentralized(false);
            parameter.setAdjustValueMap(adjustValueMap);
            parameter.setSubmitValueMap(submitValueMap);
            CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId);
            parameter.setCalcParameter(calcMemberParameter);
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("adjustment check error", e);
            }
        } catch (Exception e) {
            log.error("adjustment check error", e);
        }
        return balances;
    }
    /**
     * 对成员组合按变更单及期间(按期间排序)排序
     * @param modelId
     * @param members
     */
    private void sortMembersByPeriod(Long modelId, List<Map<String, String>> members) {
        // The model's EB setting picks which period members are compared. If true, Year and then
        // Period are used. If false, only BudgetPeriod is used.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
        // Rows are first ordered by bill number, and only rows with equal bill numbers are
        // compared on periods. All comparisons use String.compareTo, so the order is
        // lexicographic: "P10" sorts before "P2".
        Collections.sort(members,(map1, map2) -> {
            int result = 0;
            String billNumber1 = map1.get("billNumber");
            String billNumber2 = map2.get("billNumber");
            if (StringUtils.equals(billNumber1,billNumber2)){//变更单编码相同再比较期间
                if (modelByEB){//按年度，期间正序排序
                    String year1 = map1.get(SysDimensionEnum.Year.getNumber());
                    String year2 = map2.get(SysDimensionEnum.Year.getNumber());
                    String period1 = map1.get(SysDimensionEnum.Period.getNumber());
                    String period2 = map2.get(SysDimensionEnum.Period.getNumber());
                    // When both years are present they decide the order, and periods are compared
                    // only if the years tie. When either year is missing, both periods are
                    // compared directly if present. Example: years "A" and "B" order the rows
                    // whatever their periods are.
                    if (StringUtils.isNotEmpty(year1) && StringUtils.isNotEmpty(year2)){
                        result = year1.compareTo(year2);
                        if (result == 0 && StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)){
                            result = period1.compareTo(period2);
                        }
                    }else if (StringUtils.isNotEmpty(period1) && StringUtils.isNotEmpty(period2)){
                        result = period1.compareTo(period2);
                    }
                } else {
                    // Only the budget period is compared on this branch. If either row lacks one,
                    // the result stays 0.
                    String budgetPeriod1 = map1.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    String budgetPeriod2 = map2.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (StringUtils.isNotEmpty(budgetPeriod1) && StringUtils.isNotEmpty(budgetPeriod2)){
                        result = budgetPeriod1.compareTo(budgetPeriod2);
                    }
                }
            }else {
                // A row without a bill number sorts before one with it.
                result = billNumber1 == null ? -1 : billNumber2 == null ? 1 : billNumber1.compareTo(billNumber2);
            }
            // A result of 0 means equal. Because Collections.sort is stable, rows with missing
            // period values keep their input order within the same bill.
            return result;
        });
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule) {
        this.checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
                return balances;
            }
            IControlParameter parameter = new ControlParameter();
            parameter.setQueryCentralized(false);
            // Same as the four-argument overload, except that hasQueryActControlRule comes from
            // the caller and failures are wrapped: EB090002 keeps its message, and everything else
            // gets the generic one.
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members, types, hasQuerySetRule);
            parameter.setCalcParameter(calcMemberParameter);
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("query members balance by control rule error", e);
                throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
            }
        } catch (Exception e) {
            log.error("query members balance by control rule error", e);
            throw new KDBizException(
                ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
        }
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
        Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId, boolean isNoCtrlException) {
        // Fills isNotFillPeriod with false and isDefaultZero with true, and forwards
        // isNoCtrlException to the full overload.
        return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, false, businessModelId, true, isNoCtrlException);
    }
    
    @SdkDeprecated
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
            Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId)
    {
        // Deprecated. The chain runs isNotFillPeriod false, then isDefaultZero true, then
        // isNoCtrlException false.
        return queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, false,
                businessModelId);
    }
    
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
            Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule,
            boolean isNotFillPeriod, Long businessModelId)
    {
        // Defaults isDefaultZero to true.
        return queryBalance(modelId, members,types, hasQuerySetRule, hasQueryActControlRule, isNotFillPeriod, businessModelId, true);
    }
    
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
            Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule,
            boolean isNotFillPeriod, Long businessModelId, boolean isDefaultZero)
    {
        // Defaults isNoCtrlException to false.
        return queryBalance(modelId, members,types, hasQuerySetRule, hasQueryActControlRule, isNotFillPeriod, businessModelId, isDefaultZero, false);
    }
    
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
            Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule,
            boolean isNotFillPeriod, Long businessModelId, boolean isDefaultZero, boolean isNoCtrlException)
    {
        // Full overload: every flag it sets comes from an argument. Centralized query is the only
        // fixed setting, and it is off.
        this.checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
                return balances;
            }
            IControlParameter parameter = new ControlParameter();
            parameter.setNoCtrlException(isNoCtrlException);
            parameter.setDefaultZero(isDefaultZero);
            parameter.setQueryCentralized(false);
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setNotFillPeriod(isNotFillPeriod);
            CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members, types,
                    hasQuerySetRule, businessModelId);
            parameter.setCalcParameter(calcMemberParameter);
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("query members balance by control rule error", e);
                throw new KDBizException(
                        ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
            }
        } catch (Exception e) {
            log.error("query members balance by control rule error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
        }
    }

    /**
     * Budget-occupation balance query. hasQueryActControlRuleByBudOcc is always true here, and the
     * submit map is logged and attached. No business model id is passed.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Map<String, BigDecimal> submitValueMap) {
        checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
                return balances;
            }
            log.info("query members balance by control rule and budget occupation submitValueMap " + JSONUtils.toString(submitValueMap));
            IControlParameter parameter = new ControlParameter();
            parameter.setQueryCentralized(false);
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setHasQueryActControlRuleByBudOcc(true);
            parameter.setSubmitValueMap(submitValueMap);
            CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members, types, hasQuerySetRule);
            parameter.setCalcParameter(calcMemberParameter);
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("query members balance by control rule and budget occupation error", e);
                throw new KDBizException(
                        ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
            }
        } catch (Exception e) {
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
        }
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members,
                                                   Collection<String> types, boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId, Map<String, BigDecimal> submitValueMap) {
        checkMemberSize(members);
        Collection<IBudgetBalance> balances = new ArrayList<>();
        try {
            if (IDUtils.isNull(modelId) || members == null || members.isEmpty()) {
                return balances;
            }
            log.info("query members balance by control rule and budget occupation submitValueMap " + JSONUtils.toString(submitValueMap));
            IControlParameter parameter = new ControlParameter();
            parameter.setQueryCentralized(false);
            parameter.setHasQueryActControlRule(hasQueryActControlRule);
            parameter.setHasQueryActControlRuleByBudOcc(true);
            parameter.setSubmitValueMap(submitValueMap);
            // Identical to the previous overload, except that the business model id is passed to
            // CalcMemberParameter.
            CalcMemberParameter calcMemberParameter = new CalcMemberParameter(modelId, members, types, hasQuerySetRule, businessModelId);
            parameter.setCalcParameter(calcMemberParameter);
            return new QueryBalanceImpl(parameter).queryMemberBalance();
        } catch (KDBizException e) {
            if ("EB090002".equals(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("query members balance by control rule and budget occupation error", e);
                throw new KDBizException(
                        ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
            }
        } catch (Exception e) {
            log.error("query members balance by control rule and budget occupation error", e);
            throw new KDBizException(
                    ResManager.loadKDString("查询可用预算余额异常，请联系管理员。", "BgControlCallerImpl_0", "epm-eb-business", new Object[] {}));
        }
    }

    /**
     * The limit is read on each call from LimitingUtils. The check runs before every
     * member-combination query, ahead of the null and empty-model handling.
     */
    private void checkMemberSize(Collection<Map<String, String>> members)
    {
        int limitingSize = LimitingUtils.getControlBalanceLimiting();
        if (LimitingUtils.isLimiting(members, limitingSize)) {
            // The limit value is put into the localized message, then logged as a warning and
            // thrown as KDBizException.
            String msg = ResManager.loadResFormat("预算余额查询的维度成员组合参数超出最大限制(%1)条。", "BgControlCallerImpl_1", "epm-eb-business", new Object[] {limitingSize});
            log.warn(msg);
            throw new KDBizException(msg);
        }
    }
    
    /**
     * Entry-level close without any input check. Unlike the entry shortcut in closeBudget(List),
     * the standard flag is left at its default.
     */
    @Override
    public void releaseEntryBudget(String entityNumber, String bizId, String entryId)
    {
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcEntryIdParameter(entityNumber, bizId, entryId));
        writeControlLog(parameter,"releaseEntryBudget");
        new CloseBudgetImpl(parameter).closeBudget();
    }
    
    /**
     * 异常回滚
     * 
     * @param entityNumber
     *            业务实体
     * @param bizIds
     *            删除或反审单据集合
     * @param requestId
     *            请求ID
     */
    @Override
    public void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId)
    {
        IControlParameter parameter = new ControlParameter();
        if(requestId==null)
        {
            // Only a null requestId falls back to the current request's trace id, so calls made in
            // the same request can omit it. An empty string is used as given.
            requestId=RequestContext.get().getTraceId();
        }
        parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber, bizIds, requestId));
        // Builds the same id-set parameter shape as requestSuccess, but hands it to
        // BudgetTransactionImpl.rollBack.
        new BudgetTransactionImpl(parameter).rollBack();
    }

    /**
     * 正常提交
     * 
     * @param entityNumber
     *            业务实体
     * @param bizIds
     *            提交单据
     * @param requestId
     *            请求ID
     */
    @Override
    public void requestSuccess(String entityNumber, Set<String> bizIds, String requestId)
    {
        IControlParameter parameter = new ControlParameter();
        if(requestId==null)
        {
            // Same trace-id fallback as budgetRollBack, so both end the same request when called
            // in one context.
            requestId=RequestContext.get().getTraceId();
        }
        parameter.setCalcParameter(new CalcBizIdSetParameter(entityNumber, bizIds, requestId));
        // Finishes the transaction through BudgetTransactionImpl.requestSuccess, which is the
        // successful counterpart of rollBack.
        new BudgetTransactionImpl(parameter).requestSuccess();
    }

    /**
     * 获取管控的参数信息
     * @param bizObjMaps
     *            数据对象Map
     * @param operation
     *            操作符
     * @param upstreamId
     * @param isdelEntry
     * @param writeoffMaps
     * @param budgetappliernumber
     * @return 管控参数信息
     */
    private IControlParameter getControlParameter(List<Map<String, Object>> bizObjMaps, String operation,
            String upstreamId, Boolean isdelEntry, List<Map<String, Object>> writeoffMaps,
            String budgetappliernumber)
    {
        checkBizParam(bizObjMaps);
        IControlParameter parameter = new ControlParameter();
        // The log is written with the raw list before any flag is set on the parameter.
        writeControlLog(parameter,bizObjMaps,operation);
        parameter.getControlManager().setStandard(false);
        // Any operation other than "occupationBudget", including "executeBudget", sets the execute
        // flag. Exactly one of occupation or execute is turned on.
        if("occupationBudget".equals(operation)) {
            parameter.getControlManager().setOccupation(true);
        } else {
            parameter.getControlManager().setExecute(true);
        }
        // Write-off maps travel inside the calc parameter next to the bill maps and may be null.
        parameter.setCalcParameter(new CalcObjectParameter(bizObjMaps, writeoffMaps));
        parameter.setOperation(operation);
        // Only null skips this step. An empty upstream id is still set, unlike requestBudget with
        // upstreamId, which also skips empty strings.
        if (upstreamId != null) {
            parameter.getDataManager().setUpstreamId(upstreamId);
        }
        // isdelEntry and the applier number are passed through as given, without defaults.
        parameter.getControlManager().setDelEntry(isdelEntry);
        parameter.setApplier(budgetappliernumber);

        return parameter;
    }

    @Override
    public Set<String> getQueryField(String entityNumber) {
        // Returns the default field set that QueryFieldByBill computes for the entity, with its
        // two flags fixed to true and false.
        return QueryFieldByBill.queryFieldByDefault(entityNumber, true, false);
    }

    @Override
    public List<Map<String, Object>> preDeductBudget(DynamicObject dynamicObject, String operation) {
        checkBizParam(dynamicObject);
        checkBizParam(operation);
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcObjectParameter(dynamicObject, operation));
        // Sets the same validBalance flag as isBeyond, but PreDeductBudgetImpl returns a list of
        // maps instead of a control result.
        parameter.getControlManager().setValidBalance(true);
        return new PreDeductBudgetImpl(parameter).preDeduct();
    }
}
