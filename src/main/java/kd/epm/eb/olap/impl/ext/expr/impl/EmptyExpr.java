/*
 * Fallback for rows without an analysis function: it adds no members to fetch and yields no value.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 不是分析表达式：按普通公式计算
 */
public class EmptyExpr extends AbstractAnalyseExpr {

    /**
     * Both methods return null rather than empty results.
     */
    @Override
    public Map<String, Set<String>> getMetas() {
        return null;
    }

    @Override
    public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndex) {
        return null;
    }
}
