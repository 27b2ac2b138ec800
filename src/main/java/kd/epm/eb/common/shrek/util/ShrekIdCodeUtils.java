/*
 * Builds the trace id and user id pair that is attached to olap commands as one comma-joined trace
 * string.
 */
package kd.epm.eb.common.shrek.util;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.utils.LogStats;

/**
 * olap 命令的跟踪标识：请求的 traceId 和当前用户
 */
public class ShrekIdCodeUtils {

    /**
     * 取当前请求的标识，并记入日志
     */
    public static String[] getDefaultIdCodes(LogStats stats) {
        // The order is trace id, then user id; stats, when given, records the pair.
        String[] idCodes = {RequestContext.get().getTraceId(), RequestContext.get().getUserId()};
        if (stats != null) {
            stats.addInfo("idCodes=" + String.join(",", idCodes));
        }
        return idCodes;
    }

    /**
     * 给命令设跟踪信息；idCodes 为空时取当前请求的标识
     */
    public static void setTraceInfo(CommandInfo info, String[] idCodes) {
        // A null command is ignored.
        if (info == null) {
            return;
        }
        // Null idCodes fall back to the current request's ids, and in that case nothing is logged.
        info.setTraceInfo(String.join(",", idCodes == null ? getDefaultIdCodes(null) : idCodes));
    }
}
