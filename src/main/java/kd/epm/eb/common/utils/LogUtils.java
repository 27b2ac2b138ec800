/*
 * Thin wrapper over a platform Log for one class; error puts a tag in front of the message.
 */
package kd.epm.eb.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 带标签的日志
 */
public class LogUtils {

    private final Log log;

    private LogUtils(Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
    }

    public static LogUtils getInstance(Class<?> clazz) {
        // Each call creates a new wrapper.
        return new LogUtils(clazz);
    }

    public void error(String tag, String message, Throwable e) {
        log.error(tag + message, e);
    }
}
