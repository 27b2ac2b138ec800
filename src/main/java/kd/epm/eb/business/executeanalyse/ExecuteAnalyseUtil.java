/*
 * Small helpers for execution analysis: the decimal places of a display format, and the column key
 * that holds a given dimension.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.Map;

/**
 * 执行分析工具
 */
public class ExecuteAnalyseUtil {

    private static final ExecuteAnalyseUtil instance = new ExecuteAnalyseUtil();

    public static ExecuteAnalyseUtil getInstance() {
        return instance;
    }

    /**
     * 显示格式的小数位数，如 0.00% 为 2，#,##0 为 0
     */
    public int getScaleByFm(String fm) {
        int point = fm.indexOf('.');
        if (point == -1) {
            return 0;
        }
        int scale = 0;
        // Counts the run of 0 or # right after the first dot and stops at any other character,
        // e.g. #,##0.0# gives 2.
        for (int i = point + 1; i < fm.length() && (fm.charAt(i) == '0' || fm.charAt(i) == '#'); i++) {
            scale++;
        }
        return scale;
    }

    /**
     * 维度所在的列 key：colKeys 中值为该维度编码的 key
     */
    public String getControlKey(String dimKey, Map<String, String> colKeys) {
        // Returns the first matching key in the map's iteration order, or null when no column
        // holds the dimension.
        for (Map.Entry<String, String> entry : colKeys.entrySet()) {
            if (dimKey.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
