/*
 * Contract for analysis expressions. The parser injects parameters, data rows, the current cell's
 * members and the model cache; callers then ask getMetas for the members to fetch and calc for
 * each value. An implementation may record state in getMetas that calc relies on, so getMetas must
 * be called first.
 */
package kd.epm.eb.olap.impl.ext.expr.face;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 分析表达式（如同比、环比）：参数为被引用的取数行下标（A+列 id），公共成员为当前单元格的维度成员
 */
public interface IAnalyseExpr {

    List<String> getParams();

    void setParams(List<String> params);

    Map<String, IDataRow> getDataRowMap();

    void setDataRowMap(Map<String, IDataRow> dataRowMap);

    Map<String, String> getCommMemberMap();

    void setCommMemberMap(Map<String, String> commMemberMap);

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    /**
     * 表达式在当前公共成员下还要取数的维度成员（维度 → 成员）；同时记下计算时要用的对应关系
     */
    Map<String, Set<String>> getMetas();

    /**
     * 计算 key 所指单元格的值。dimIndex 为维度在 key 中的序号（key 的第一位不是维度，维度从第二位起）
     */
    Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndex);
}
