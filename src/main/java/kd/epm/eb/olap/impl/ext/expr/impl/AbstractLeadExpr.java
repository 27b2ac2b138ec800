/*
 * Computes growth against a comparison period in two steps. getMetas finds the comparison period
 * of the current cell's period, records the pair in leads and returns that period as the extra
 * member to fetch. calc later swaps the recorded period into each cell key, looks up both values
 * and divides. Subclasses decide only how the comparison period is found.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 与对比期间相比的增长率：(本期 - 对比期) / 对比期，保留 15 位小数；对比期无数或为 0 时没有值
 */
public abstract class AbstractLeadExpr extends AbstractAnalyseExpr {

    private static final String PERIOD = SysDimensionEnum.BudgetPeriod.getNumber();

    /** 期间 → 对比期间 */
    private final Map<String, String> leads = new HashMap<>(16);

    /**
     * 期间的对比期间，体系中没有时为 null
     */
    protected abstract String getLeadPeriod(String period);

    public Map<String, String> getLeads() {
        return leads;
    }

    @Override
    public Map<String, Set<String>> getMetas() {
        Set<String> periods = new LinkedHashSet<>(16);
        // Without a current period the returned set stays empty, but the period key is still
        // present in the result.
        String period = getCommMemberMap() == null ? null : getCommMemberMap().get(PERIOD);
        if (period != null) {
            String lead = getLeadPeriod(period);
            if (lead != null) {
                // calc can only resolve periods recorded here; any other period gives null.
                leads.put(period, lead);
                periods.add(lead);
            }
        }
        Map<String, Set<String>> metas = new HashMap<>(16);
        metas.put(PERIOD, periods);
        return metas;
    }

    @Override
    public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndex) {
        // Without a period slot in the key there is nothing to swap, so there is no value.
        Integer index = dimIndex.get(PERIOD);
        if (key == null || index == null) {
            return null;
        }
        // Slot 0 of the key is not a dimension, so the period sits at index + 1; the key array is
        // cloned so the original key is left unchanged.
        Object[] keys = key.getKeys().clone();
        String lead = leads.get(keys[index + 1]);
        if (lead == null) {
            return null;
        }
        keys[index + 1] = lead;
        BigDecimal leadValue = valueOf(dataMap.get(new MembersKey(keys)));
        if (leadValue == null || leadValue.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        BigDecimal value = valueOf(dataMap.get(key));
        // A missing current value counts as zero. For example, a current value of 120 against 100
        // gives 0.200000000000000, and a missing current value gives -1.
        return (value == null ? BigDecimal.ZERO : value).subtract(leadValue).divide(leadValue, 15, RoundingMode.HALF_UP);
    }

    private static BigDecimal valueOf(IKDCell cell) {
        return cell == null ? null : ConvertUtils.toDecimal(cell.getValue().getValue());
    }

    protected boolean existPeriod(String period) {
        // With no model cache the period is assumed to exist.
        return getModelCacheHelper() == null || getModelCacheHelper().getMember(PERIOD, 0L, period) != null;
    }
}
