/*
 * Reads budget-control settings per model from eb_controlparamsetting, plus one flag from
 * eb_businessmodel, and supplies defaults when nothing is stored. Balance precision and occupation
 * use flat queries. The adjustment-bill getters go through getAdjustSetting, which loads the whole
 * setting object and picks the adjustentry row for the bill type. The audit-trail getters fall
 * back through auditTrailOf to EntityInput. Nothing is cached, so each call runs its own query.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 体系的预算控制参数（eb_controlparamsetting）
 */
public class ControlParamsSettingUtil {

    private static final String ENTITY = "eb_controlparamsetting";

    /**
     * 各体系设置的余额校验精度（小数位数）；未设置的体系不在结果中
     */
    public static Map<Long, Integer> getBalanceCheckPrecisionByModelSet(Set<Long> modelIds) {
        // Null input still gets a map with capacity 1, so callers receive a non-null map that may
        // be empty.
        Map<Long, Integer> precisions = new HashMap<>(modelIds == null ? 1 : modelIds.size());
        if (modelIds == null || modelIds.isEmpty()) {
            return precisions;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "model, checkprecision",
                new QFilter[] {new QFilter("model", "in", modelIds)})) {
            // Rows without a precision are skipped, so an absent key means not set; if one model
            // has several rows, the last row read wins.
            if (row.get("checkprecision") != null) {
                precisions.put(row.getLong("model"), row.getInt("checkprecision"));
            }
        }
        return precisions;
    }

    /**
     * 余额校验是否扣减占用数；未设置时扣减
     */
    public static Boolean isBalanceCheckOccupation(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "checkoccupation",
                new QFilter[] {new QFilter("model", "=", modelId)});
        // Defaults to true: having no setting row and having a row with a null checkoccupation
        // both mean occupation is deducted.
        return row == null || row.get("checkoccupation") == null || row.getBoolean("checkoccupation");
    }

    /**
     * 调整单按往来组织控制（单据头选择往来组织）
     */
    public static boolean isAdjustInternalCompany(Long modelId, String billType) {
        DynamicObject row = getAdjustSetting(modelId, billType);
        return row != null && row.getBoolean("internalcompany");
    }

    /**
     * 调整单提交时允许减单（余额查询扣减已提交的调减数）
     */
    public static boolean isOpenReduceBill(Long modelId, String billType) {
        DynamicObject row = getAdjustSetting(modelId, billType);
        return row != null && row.getBoolean("reducebill");
    }

    /**
     * 调整数写入的审计线索成员；预算体系可设置，未设置时为 EntityInput
     */
    public static String getAuditTrail(Long modelId, String billType, boolean isEbOrBgModel) {
        // For non-budget models the lookup is skipped, and auditTrailOf(null) gives EntityInput.
        return auditTrailOf(isEbOrBgModel ? getAdjustSetting(modelId, billType) : null);
    }

    /**
     * 调整单取预算数的审计线索成员；未设置时与写入的成员相同
     */
    public static String getAuditTrailShow(Long modelId, String billType, boolean isEbOrBgModel) {
        DynamicObject row = isEbOrBgModel ? getAdjustSetting(modelId, billType) : null;
        String auditTrail = row == null ? null : row.getString("audittrailshow");
        // Example: an empty audittrailshow with audittrail X gives X; both empty give EntityInput;
        // an audittrailshow of Y gives Y whatever audittrail holds.
        return StringUtils.isEmpty(auditTrail) ? auditTrailOf(row) : auditTrail;
    }

    /**
     * 调整单显示可用结余并校验调整数不超出它；预算体系可设置，未设置时不显示
     */
    public static boolean isShowLimitBalance(Long modelId, String billType, boolean isEbOrBgModel) {
        DynamicObject row = isEbOrBgModel ? getAdjustSetting(modelId, billType) : null;
        return row != null && row.getBoolean("limitbalance");
    }

    /**
     * 业务模型启用映射关系：调整检查按叶子成员映射到的非叶成员汇总
     */
    public static boolean isAdjustByMapping(Long modelId, Long bizModelId) {
        // True only when a business-model record matches all three filters: this id, this model,
        // and adjustbymapping set to true.
        return QueryServiceHelper.exists("eb_businessmodel", new QFilter("id", "=", bizModelId)
                .and("model", "=", modelId).and("adjustbymapping", "=", true).toArray());
    }

    private static final String DEFAULT_AUDIT_TRAIL = "EntityInput";

    /**
     * 设置行的审计线索成员；未设置时为 EntityInput
     */
    private static String auditTrailOf(DynamicObject row) {
        String auditTrail = row == null ? null : row.getString("audittrail");
        return StringUtils.isEmpty(auditTrail) ? DEFAULT_AUDIT_TRAIL : auditTrail;
    }

    /**
     * 体系对一种调整单据类型的设置行（adjustentry）；未设置时为 null
     */
    private static DynamicObject getAdjustSetting(Long modelId, String billType) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[] {new QFilter("model", "=", modelId)});
        if (setting == null) {
            return null;
        }
        for (DynamicObject row : setting.getDynamicObjectCollection("adjustentry")) {
            // A null bill type never matches; the first row with an equal billtype is returned.
            if (billType != null && billType.equals(row.getString("billtype"))) {
                return row;
            }
        }
        return null;
    }
}
