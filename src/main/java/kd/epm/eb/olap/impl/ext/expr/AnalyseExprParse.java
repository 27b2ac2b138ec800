/*
 * Turns a data row's expression into an analysis expression object and hands it the shared context
 * that getMetas and calc need later. A matching row gets a YearOnYear or MonthOnMonth whose single
 * parameter is the referenced row index. Every other row, including one with a null expression,
 * gets an EmptyExpr with no parameters.
 */
package kd.epm.eb.olap.impl.ext.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;
import kd.epm.eb.olap.impl.metadata.DataRow;

/**
 * 解析取数行的分析表达式：YearOnYear(A45)（同比）、MonthOnMonth(A45)（环比），其余为 EmptyExpr
 */
public class AnalyseExprParse {

    /**
     * Accepts an optional leading '=', any spaces, either function name in any case, and one
     * argument of A followed by digits, e.g. '= yearonyear( a45 )'.
     */
    private static final Pattern ANALYSE_EXPR = Pattern.compile(
            "^\\s*=?\\s*(YearOnYear|MonthOnMonth)\\s*\\(\\s*(A\\d+)\\s*\\)\\s*$", Pattern.CASE_INSENSITIVE);

    public static IAnalyseExpr parse(DataRow dataRow, IModelCacheHelper modelCacheHelper,
                                     Map<String, IDataRow> dataRowMap, Map<String, String> commonMembers) {
        String expression = dataRow.getExpression();
        Matcher matcher = ANALYSE_EXPR.matcher(expression == null ? "" : expression);
        IAnalyseExpr analyseExpr;
        List<String> params = new ArrayList<>(1);
        if (matcher.matches()) {
            analyseExpr = "YearOnYear".equalsIgnoreCase(matcher.group(1)) ? new YearOnYear() : new MonthOnMonth();
            // Upper-cased so that an argument of 'a45' becomes 'A45'.
            params.add(matcher.group(2).toUpperCase());
        } else {
            analyseExpr = new EmptyExpr();
        }
        analyseExpr.setParams(params);
        analyseExpr.setDataRowMap(dataRowMap);
        analyseExpr.setCommMemberMap(commonMembers);
        analyseExpr.setModelCacheHelper(modelCacheHelper);
        return analyseExpr;
    }
}
