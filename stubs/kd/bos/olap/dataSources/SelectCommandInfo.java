// Stand-in for the host OLAP server's select command.
// The dimensions returned per row, the measures, and member filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo extends CommandInfo {

    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, String[]> filters = new LinkedHashMap<>();
    private boolean excludeNull;

    /** Dimension numbers, in the order their members follow the measures in each row. */
    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public Map<String, String[]> getFilters() {
        return filters;
    }

    public void addFilter(String dimension, String[] members) {
        filters.put(dimension, members);
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }
}
