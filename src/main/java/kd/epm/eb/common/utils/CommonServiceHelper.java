/*
 * Turns a DataSet into row maps, renders a stack trace as text, and logs a lazily built message
 * only while a diagnostic switch is on.
 */
package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;

/**
 * 公共服务方法
 */
public class CommonServiceHelper {

    /** Every remaining row of the data set as a map of field name to value. */
    public static List<Map<String, Object>> transDataSet(DataSet dataSet) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // Field names are read once from the row meta, and each map keeps that field order.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Sized at twice the field count so the map does not need to grow while it is filled.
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
        // printStackTrace writes the trace, with its causes, into the in-memory buffer.
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * 按开关记日志：诊断开关（eb_logsign）中类别 className 的标记 sign 启用时才生成并记下内容（内容可能很大）
     */
    public static void handleLogBySign(Log log, String prefix, Supplier<String> message, String className, String sign) {
        // The switch is queried on every call. The supplier runs only when the switch is on, so a
        // large message is never built otherwise.
        if (LogSignHelper.needLog(className, sign)) {
            log.info(prefix + message.get());
        }
    }
}
