/*
 * Finds the previous period as the member just before the current one in its level's member list.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 环比：与上一个同级期间相比，如 FY2023.M02 对比 FY2023.M01，FY2023.M01 对比 FY2022.M12
 */
public class MonthOnMonth extends AbstractLeadExpr {

    @Override
    protected String getLeadPeriod(String period) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        String dim = SysDimensionEnum.BudgetPeriod.getNumber();
        Member member = modelCacheHelper.getMember(dim, 0L, period);
        if (member == null) {
            return null;
        }
        // 同级成员按树的先序排列，即按时间先后
        List<Member> members = modelCacheHelper.getLevelMembers(dim, member.getLevel(), 0L, false);
        // A period missing from the cache, first in its level, or absent from the list (index -1)
        // has no comparison period. For example, in [FY2022.M12, FY2023.M01], FY2023.M01 maps to
        // FY2022.M12.
        int index = members.indexOf(member);
        return index > 0 ? members.get(index - 1).getNumber() : null;
    }
}
