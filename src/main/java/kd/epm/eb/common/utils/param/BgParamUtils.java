/*
 * Reads a boolean from a system property, with a default.
 */
package kd.epm.eb.common.utils.param;

/**
 * 系统参数：取自运行环境的配置（系统属性），没有配置时取默认值
 */
public class BgParamUtils {

    public static boolean loadBooleanParam(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        // After trimming, only "true" in any case gives true; "1" or "yes" give false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
