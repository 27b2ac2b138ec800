/*
 * Abstract budget-control entry that declares the operations a caller can run against bills and
 * gives subclasses shared guards and logging. Most operations come in overloads keyed by entity
 * number plus bill id, by loaded DynamicObjects, or by lists of field maps. The checkBizParam
 * overloads throw a localized KDBizException on empty input. writeControlLog writes one info line
 * per request. isReleaseByEntry tells whether a map list targets a single entry.
 */
package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.CalcBizIdParameter;

/**
 * 预算控制服务：业务单据请求（占用、执行）、释放、关闭、反关闭预算，查询余额和映射，预校验
 */
public abstract class AbstractBgControlCaller {

    /**
     * The logger is static, so every subclass logs under this class's category through the helpers
     * below.
     */
    private static final Log log = LogFactory.getLog(AbstractBgControlCaller.class);

    /**
     * The string overloads identify a bill by entity number and id, which is the shape
     * checkBizParam(String, String) validates and CalcBizIdParameter carries.
     */
    public abstract IControlResult requestBudget(String entityNumber, String bizId, String operation);

    public abstract IControlResult requestBudgetUser(DynamicObject bizObj, String operation);

    public abstract IControlResult requestBudget(DynamicObject bizObj, String operation);

    public abstract IControlResult requestBudget(DynamicObject[] bizObjects, String operation);

    public abstract IControlResult requestBudget(DynamicObject bizObj, String operation, String upstreamId);

    public abstract IControlResult negativeBudget(String entityNumber, String bizId, String operation);

    public abstract IControlResult negativeBudget(DynamicObject bizObj, String operation);

    /**
     * The map-list overloads grow step by step: first upstream id and isdelEntry, then write-off
     * maps, then applier number (and, for occupation, a negative-occupation flag). isdelEntry is a
     * Boolean, so it may be null.
     */
    public abstract IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry);

    public abstract IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps);

    public abstract IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps, String budgetappliernumber, boolean isNegativeOcc);

    public abstract IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry);

    public abstract IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps);

    public abstract IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String upstreamId, Boolean isdelEntry,
            List<Map<String, Object>> writeoffMaps, String budgetappliernumber);

    public abstract IControlResult specialBudget(DynamicObject bizObj, String operation);

    public abstract void returnBudget(String entityNumber, String bizId, String operation);

    public abstract void returnBudget(List<Map<String, Object>> bizObjMaps);

    public abstract void closeBudget(String entityNumber, String bizId, String operation);

    public abstract void closeBudget(List<Map<String, Object>> bizObjMaps);

    public abstract void closeBudget(List<Map<String, Object>> bizObjMaps, String budgetappliernumber);

    public abstract void reopenBudget(String entityNumber, String bizId, String operation);

    public abstract void reopenBudget(List<Map<String, Object>> bizObjMaps);

    public abstract Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId);

    public abstract Collection<IBudgetBalance> queryBalance(DynamicObject bizObj);

    public abstract Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps);

    /**
     * The member form mirrors CalcMemberParameter: a model id, a list of dimension-to-member maps,
     * and control-type codes.
     */
    public abstract Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types);

    public abstract IControlResult isBeyond(DynamicObject bizObj, String operation);

    /**
     * The entity number, bill id and entry id match the constructor of CalcEntryIdParameter.
     */
    public abstract void releaseEntryBudget(String entityNumber, String bizId, String entryId);

    /**
     * The rollback and success forms take a set of bill ids plus a request id, the same fields
     * CalcBizIdSetParameter holds.
     */
    public abstract void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId);

    public abstract void requestSuccess(String entityNumber, Set<String> bizIds, String requestId);

    public abstract Set<String> getQueryField(String entityNumber);

    public abstract List<Map<String, Object>> preDeductBudget(DynamicObject dynamicObject, String operation);

    /**
     * Throws when either value is empty according to StringUtils.isEmpty; the message comes from
     * resource epm-eb-business under key AbstractBgControlCaller_0.
     */
    protected void checkBizParam(String entityNumber, String bizId) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
            throw new KDBizException(ResManager.loadKDString("业务单据标识或单据id为空。", "AbstractBgControlCaller_0", "epm-eb-business", new Object[0]));
        }
    }

    protected void checkBizParam(String operation) {
        if (StringUtils.isEmpty(operation)) {
            throw new KDBizException(ResManager.loadKDString("预算控制操作为空。", "AbstractBgControlCaller_1", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * An object with no data entity type is rejected with the same message as null.
     */
    protected void checkBizParam(DynamicObject bizObj) {
        if (bizObj == null || bizObj.getDataEntityType() == null) {
            throw new KDBizException(ResManager.loadKDString("业务单据对象为空。", "AbstractBgControlCaller_2", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * An empty array fails first. Each element is then checked, so one null element fails the
     * whole batch with key AbstractBgControlCaller_2.
     */
    protected void checkBizParam(DynamicObject[] bizObjects) {
        if (bizObjects == null || bizObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务单据对象为空。", "AbstractBgControlCaller_2", "epm-eb-business", new Object[0]));
        }
        for (DynamicObject bizObj : bizObjects) {
            checkBizParam(bizObj);
        }
    }

    /**
     * Only the list itself is checked; null or empty maps inside it pass.
     */
    protected void checkBizParam(List<Map<String, Object>> bizObjMaps) {
        if (bizObjMaps == null || bizObjMaps.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("业务数据为空。", "AbstractBgControlCaller_3", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * 记下控制请求：操作、单据标识和 id
     */
    protected void writeControlLog(IControlParameter parameter, String operation) {
        // parameter must be non-null. Example line: "budget control request: operation=save,
        // entity=X, bizId=100"; the entity part is left out when there is no calc parameter.
        StringBuilder msg = new StringBuilder("budget control request: operation=").append(operation);
        if (parameter.getCalcParameter() != null) {
            msg.append(", entity=").append(parameter.getCalcParameter().getEntityNumber());
        }
        // CalcEntryIdParameter extends CalcBizIdParameter, so entry requests also log the bill id,
        // but not the entry id.
        if (parameter.getCalcParameter() instanceof CalcBizIdParameter) {
            msg.append(", bizId=").append(((CalcBizIdParameter) parameter.getCalcParameter()).getBizId());
        }
        log.info(msg.toString());
    }

    protected void writeControlLog(IControlParameter parameter, List<Map<String, Object>> bizObjMaps, String operation) {
        // parameter is not used. The whole data list is written as JSON, so the log line grows
        // with the number of maps.
        log.info("budget control request: operation=" + operation + ", data=" + JSONUtils.toString(bizObjMaps));
    }

    /**
     * 只传了一条带分录 id 的数据时按分录释放
     */
    protected boolean isReleaseByEntry(List<Map<String, Object>> bizObjMaps) {
        // True only for exactly one non-null map whose entryId is non-null and non-empty as text:
        // [{entryId: 5}] gives true, and two maps give false even if both carry entryId.
        return bizObjMaps != null && bizObjMaps.size() == 1 && bizObjMaps.get(0) != null
                && bizObjMaps.get(0).get("entryId") != null && StringUtils.isNotEmpty(bizObjMaps.get(0).get("entryId").toString());
    }
}
