/*
 * Formats every language variant of a multilingual text with the same arguments.
 */
package kd.epm.eb.common.resource;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言资源工具
 */
public class ResUtils {

    /**
     * 以参数填充每种语言文本中的 %1、%2 ...，返回新的多语言文本
     */
    public static ILocaleString loadLocale(ILocaleString text, Object[] args) {
        ILocaleString result = new LocaleString();
        for (String lang : text.keySet()) {
            String value = text.get(lang);
            // A null variant stays null instead of being formatted. The other languages are
            // formatted one by one into a new LocaleString, and text itself is only read.
            result.setItem(lang, value == null ? null : ResManager.loadResFormat(value, null, null, args));
        }
        return result;
    }
}
