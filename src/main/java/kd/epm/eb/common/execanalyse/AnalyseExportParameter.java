/*
 * Holds export settings. The three collections are final and exposed live, so callers fill them
 * through the getters.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行分析导出参数：主导航维度、各 sheet 首行成员、待查询成员，以及保留下来的行号
 */
public class AnalyseExportParameter {

    private String mainDimKey;
    private final Map<String, List<String>> firstRowMemberMap = new HashMap<>(16);
    private final List<String> toReplaceQueryMembers = new ArrayList<>(16);
    /**
     * Indexes are boxed Integer, so calling remove on this list with a primitive int removes by
     * position, not by value.
     */
    private final List<Integer> enableRowIndex = new ArrayList<>(16);

    public String getMainDimKey() {
        return mainDimKey;
    }

    public Map<String, List<String>> getFirstRowMemberMap() {
        return firstRowMemberMap;
    }

    public List<String> getToReplaceQueryMembers() {
        return toReplaceQueryMembers;
    }

    public List<Integer> getEnableRowIndex() {
        return enableRowIndex;
    }
}
