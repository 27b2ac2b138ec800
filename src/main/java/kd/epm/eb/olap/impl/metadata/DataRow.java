/*
 * Mutable report data row that holds the index expressions reference and the expression
 * AnalyseExprParse reads.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * 报表的取数行：下标与表达式（取值成员、类型与期间偏移无人读取，不保存）
 */
public class DataRow implements IDataRow {

    /**
     * For example 'A45', the same form AnalyseExprParse puts into expression parameters.
     */
    private String index;
    /**
     * May be null; AnalyseExprParse then treats the row as having no analysis function.
     */
    private String expression;

    @Override
    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setMetas(Map<String, Set<String>> metas) {
    }

    public void setDataRowType(DataRowEnum dataRowType) {
    }

    public void setLead(String lead) {
    }
}
