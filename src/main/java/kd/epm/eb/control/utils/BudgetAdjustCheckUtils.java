package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;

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
            Map<String, String> members = new TreeMap<>();
            putMember(members, SysDimensionEnum.BudgetPeriod.getNumber(), data.getPreiod());
            putMember(members, SysDimensionEnum.Entity.getNumber(), data.getOrgnumber());
            putMember(members, SysDimensionEnum.Account.getNumber(), data.getAccountNumber());
            putMember(members, SysDimensionEnum.Metric.getNumber(), data.getMetricNumber());
            putMember(members, SysDimensionEnum.InternalCompany.getNumber(), data.getInternalCompanyNumber());
            if (data.getCustomdimMemberMap() != null) {
                data.getCustomdimMemberMap().forEach((dim, member) -> putMember(members, dim, member));
            }
            StringBuilder key = new StringBuilder();
            members.forEach((dim, member) -> key.append(key.length() == 0 ? "" : "!").append(dim).append('_').append(member));
            BigDecimal value = "submitValue".equals(valueType) ? data.getSubmitValue() : data.getAdjustdata();
            valueMap.put(key.toString(), value == null ? BigDecimal.ZERO : value);
        }
        return valueMap;
    }

    private static void putMember(Map<String, String> members, String dim, String member) {
        if (member != null) {
            members.put(dim, member);
        }
    }
}
