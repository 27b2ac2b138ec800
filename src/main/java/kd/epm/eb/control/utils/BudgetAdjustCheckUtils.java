/*
 * Helpers for the adjustment balance check. They build per-combination value maps, merge duplicate
 * rows within each bill, test the audit-trail relation and custom dimensions, and open the result
 * page. getAdjustValueMap and getBatchBillSameCheckDataMap both key rows with memberKey, so they
 * group the same rows together.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 调整单余额检查的工具
 */
public class BudgetAdjustCheckUtils {

    /**
     * 各维度成员组合的调整数（adjustValue）或提交数（submitValue），同一组合的行已取合计值。
     * 键为按维度编码排序的“维度_成员”，以 ! 连接，如 Account_A1!BudgetPeriod_P1!Entity_E1!Metric_M1
     */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> compareDataList, String valueType, String formType) {
        Map<String, BigDecimal> valueMap = new LinkedHashMap<>(16);
        if (compareDataList == null) {
            return valueMap;
        }
        for (CompareDataPojo data : compareDataList) {
            // Any valueType other than "submitValue" reads the adjust data.
            BigDecimal value = "submitValue".equals(valueType) ? data.getSubmitValue() : data.getAdjustdata();
            // A null value is stored as zero. put replaces, so for two rows with the same key the
            // later row's value is kept.
            valueMap.put(memberKey(data), value == null ? BigDecimal.ZERO : value);
        }
        return valueMap;
    }

    private static String memberKey(CompareDataPojo data) {
        // A TreeMap sorts by dimension number, so the key does not depend on the order in which
        // preset and custom members are added.
        Map<String, String> members = new TreeMap<>();
        putMember(members, SysDimensionEnum.BudgetPeriod.getNumber(), data.getPreiod());
        putMember(members, SysDimensionEnum.Entity.getNumber(), data.getOrgnumber());
        putMember(members, SysDimensionEnum.Account.getNumber(), data.getAccountNumber());
        putMember(members, SysDimensionEnum.Metric.getNumber(), data.getMetricNumber());
        putMember(members, SysDimensionEnum.InternalCompany.getNumber(), data.getInternalCompanyNumber());
        // Custom dimensions are added last; one whose number equals a preset dimension replaces
        // that member.
        if (data.getCustomdimMemberMap() != null) {
            data.getCustomdimMemberMap().forEach((dim, member) -> putMember(members, dim, member));
        }
        StringBuilder key = new StringBuilder();
        // The separator is added only once the key is non-empty, so no leading "!" appears.
        members.forEach((dim, member) -> key.append(key.length() == 0 ? "" : "!").append(dim).append('_').append(member));
        return key.toString();
    }

    private static void putMember(Map<String, String> members, String dim, String member) {
        if (member != null) {
            members.put(dim, member);
        }
    }

    /**
     * 工具栏按钮的操作名称，用于提示
     */
    public static String getItemClickType(String itemClickBar) {
        // Unknown toolbar keys are returned unchanged.
        if ("submit".equals(itemClickBar)) {
            return ResManager.loadKDString("提交", "BudgetAdjustCheckUtils_0", "epm-eb-business");
        }
        if ("adjustcheck".equals(itemClickBar)) {
            return ResManager.loadKDString("调整检查", "BudgetAdjustCheckUtils_1", "epm-eb-business");
        }
        return itemClickBar;
    }

    /**
     * 调整数写入的审计线索成员落在取数的审计线索成员之内（相同或其下级）时，调整才改变检查的余额，才需要调整检查
     */
    public static boolean checkAuditTrailParamRelation(Long modelId, String formType) {
        boolean isEbOrBg = ModelUtil.isEbOrBgModel(modelId);
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, isEbOrBg);
        String auditTrailShow = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, isEbOrBg);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, auditTrail);
        // Climbs from the write member through its parents and stops at the show member, at a root
        // with no parent or a self parent, or at a missing member.
        while (member != null && !auditTrailShow.equals(member.getNumber()) && member.getParentNumber() != null
                && !member.getParentNumber().equals(member.getNumber())) {
            member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, member.getParentNumber());
        }
        // True when both numbers are equal, or when the climb stopped on the show member, meaning
        // the write member lies under it.
        return auditTrailShow.equals(auditTrail) || member != null && auditTrailShow.equals(member.getNumber());
    }

    /**
     * 体系（业务模型为空或 0 时）或业务模型有自定义维度
     */
    public static boolean checkCustomDimExist(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = IDUtils.isNotEmptyLong(bizModelId) ? modelCache.getDimensionListByBusModel(bizModelId)
                : modelCache.getDimensionList();
        // Any non-preset dimension counts; an empty list gives false.
        return dimensions.stream().anyMatch(dimension -> !dimension.isPreset());
    }

    /**
     * 打开调整检查结果页：超出的余额按组织在单据中出现的顺序排列，每行为组织、科目、期间、调整前后的预算数与可用余额
     */
    public static void openAdjustCheckPage(IFormView view, Collection<IBudgetBalance> balances, Map<String, Integer> orgNumberSortMap) {
        List<IBudgetBalance> sorted = new ArrayList<>(balances);
        // Orgs missing from the sort map rank MAX_VALUE and go last; List.sort is stable, so equal
        // ranks keep input order. With {E2=0, E1=1}, E2 rows come first, then E1, then the rest.
        sorted.sort(Comparator.comparing(balance -> orgNumberSortMap.getOrDefault(balance.getOrgUnit(true).getNumber(), Integer.MAX_VALUE)));
        List<Map<String, Object>> rows = new ArrayList<>(sorted.size());
        for (IBudgetBalance balance : sorted) {
            // A LinkedHashMap keeps the column order as put.
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("entity", balance.getOrgUnit(true).getNumber());
            row.put("account", balance.getAccount(true).getNumber());
            row.put("period", balance.getFullPeriodNumber(true));
            row.put("budget", balance.getBudget());
            row.put("balance", balance.getBalance());
            row.put("adjustcheckbudget", balance.getAdjustCheckBudget());
            row.put("adjustcheckbalance", balance.getAdjustCheckBalance());
            rows.add(row);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_adjustcheckresult");
        parameter.setCustomParam("balances", rows);
        view.showForm(parameter);
    }

    /**
     * 各单据中维度成员组合相同的数据合并为一条（就地修改）：调整数与提交数相加，调整后数取后一条
     */
    public static Map<String, List<CompareDataPojo>> getBatchBillSameCheckDataMap(Map<String, List<CompareDataPojo>> billDataMap, String formType) {
        // Rows are merged only within each list; the same combination in two bills stays as
        // separate rows.
        for (List<CompareDataPojo> datas : billDataMap.values()) {
            Map<String, CompareDataPojo> sameDatas = new LinkedHashMap<>(datas.size());
            for (CompareDataPojo data : datas) {
                // The first row of each key is kept as the representative; putIfAbsent returns it
                // when the key repeats, and the later row is folded into it.
                CompareDataPojo same = sameDatas.putIfAbsent(memberKey(data), data);
                if (same != null) {
                    same.setAdjustdata(add(same.getAdjustdata(), data.getAdjustdata()));
                    same.setSubmitValue(add(same.getSubmitValue(), data.getSubmitValue()));
                    same.setFinaldata(data.getFinaldata());
                }
            }
            // retainAll drops the folded rows in place and keeps the representatives in their
            // original order. Example: A (adjust 10), B with the same key (adjust 5) and C give A
            // with adjust 15 and the list [A, C].
            datas.retainAll(sameDatas.values());
        }
        return billDataMap;
    }

    private static BigDecimal add(BigDecimal one, BigDecimal other) {
        // Null counts as absent: null plus 5 gives 5, and two nulls stay null.
        return one == null ? other : other == null ? one : one.add(other);
    }

    /**
     * 成员名称（视图为空时取维度本身的成员树）；找不到成员时为编码
     */
    public static String getMemberName(IModelCacheHelper modelCache, String dimNumber, Long viewId, String number) {
        Member member = modelCache.getMember(dimNumber, viewId, number);
        // Falls back to the number when the member is missing or has no name.
        return member == null || member.getName() == null ? number : member.getName();
    }
}
