/*
 * Plain storage for the context that AnalyseExprParse injects into every expression; subclasses
 * read it through the getters and supply getMetas and calc. All fields stay null until they are
 * set.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * 分析表达式的参数与上下文
 */
public abstract class AbstractAnalyseExpr implements IAnalyseExpr {

    /**
     * Referenced row indexes such as 'A45'; empty for EmptyExpr.
     */
    private List<String> params;
    /**
     * Data rows keyed by index.
     */
    private Map<String, IDataRow> dataRowMap;
    /**
     * Dimension number to member number of the current cell; AbstractLeadExpr reads the period
     * from it.
     */
    private Map<String, String> commMemberMap;
    /**
     * Model cache used to look up period members.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public List<String> getParams() {
        return params;
    }

    @Override
    public void setParams(List<String> params) {
        this.params = params;
    }

    @Override
    public Map<String, IDataRow> getDataRowMap() {
        return dataRowMap;
    }

    @Override
    public void setDataRowMap(Map<String, IDataRow> dataRowMap) {
        this.dataRowMap = dataRowMap;
    }

    @Override
    public Map<String, String> getCommMemberMap() {
        return commMemberMap;
    }

    @Override
    public void setCommMemberMap(Map<String, String> commMemberMap) {
        this.commMemberMap = commMemberMap;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }
}
