/*
 * Reads diagnostic switches from eb_logsign.
 */
package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 诊断开关（eb_logsign：类别、标记、是否启用）
 */
public class LogSignHelper {

    /**
     * 类别下的标记是否启用
     */
    public static boolean needLog(String type, String sign) {
        // Runs one exists query per call, and nothing is cached. A row must match the type and the
        // sign and be enabled.
        return QueryServiceHelper.exists("eb_logsign", new QFilter("type", "=", type)
                .and("sign", "=", sign).and("enable", "=", Boolean.TRUE).toArray());
    }
}
