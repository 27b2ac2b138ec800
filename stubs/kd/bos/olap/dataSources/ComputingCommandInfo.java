// Stand-in for the host OLAP server's compute command.
// Expressions evaluated over the cells that the member filters admit, writing the main measure.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension added twice keeps only its latest members. toString lists the main measure, then the
 * expressions, then each filter.
 */
public class ComputingCommandInfo extends CommandInfo {

    private final Map<String, String[]> filters = new LinkedHashMap<>();
    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    private String mainMeaName;

    public void addFilter(String dimension, String[] members) {
        filters.put(dimension, members);
    }

    public Map<String, String[]> getFilters() {
        return filters;
    }

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("compute ").append(mainMeaName).append(' ').append(expressionItems).append(" where");
        filters.forEach((dim, members) -> sb.append(' ').append(dim).append(Arrays.toString(members)));
        return sb.toString();
    }
}
