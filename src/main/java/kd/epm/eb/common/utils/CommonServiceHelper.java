package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 公共服务方法
 */
public class CommonServiceHelper {

    /**
     * 按开关记日志：系统参数 className_sign 打开时才生成并记下内容（内容可能很大）
     */
    public static void handleLogBySign(Log log, String prefix, Supplier<String> message, String className, String sign) {
        if (BgParamUtils.loadBooleanParam(className + "_" + sign, false)) {
            log.info(prefix + message.get());
        }
    }
}
