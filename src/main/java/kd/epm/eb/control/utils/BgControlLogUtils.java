/*
 * Gates detailed control logging on two conditions, the caller's flag and the loaded parameter,
 * and sends the message either to a LogStats collector or to the class logger.
 */
package kd.epm.eb.control.utils;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 预算控制日志：系统属性 eb.control.log 打开时记录过程明细
 */
public class BgControlLogUtils {

    private static final Log log = LogFactory.getLog(BgControlLogUtils.class);

    public static boolean isNeedLog() {
        return BgParamUtils.loadBooleanParam("eb.control.log", false);
    }

    /**
     * 需要记录时取 info 的内容记入 stats（为空时记入日志）
     */
    public static void infoThread(LogStats stats, boolean needLog, Supplier<String> info) {
        // needLog is checked first, so the parameter is not loaded when the caller has already
        // turned logging off; the supplier is never called when logging is off.
        if (!needLog || !isNeedLog()) {
            return;
        }
        // The message is built by the supplier exactly once per logged call.
        if (stats != null) {
            stats.addInfo(info.get());
        } else {
            log.info(info.get());
        }
    }
}
