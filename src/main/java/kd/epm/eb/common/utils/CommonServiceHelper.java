package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 公共服务方法
 */
public class CommonServiceHelper {

    /** Every remaining row of the data set as a map of field name to value. */
    public static List<Map<String, Object>> transDataSet(DataSet dataSet) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> values = new LinkedHashMap<>(fieldNames.length * 2);
            for (String fieldName : fieldNames) {
                values.put(fieldName, row.get(fieldName));
            }
            rows.add(values);
        }
        return rows;
    }

    /**
     * 异常的堆栈文本
     */
    public static String getStackTraceStr(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
