package kd.epm.eb.ebBusiness.template.multilang.helper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateFormulaSettingContext;

/**
 * Moves the designer's pending formula texts between the page cache and the template's
 * multilingual texts in the store.
 */
public class TemplateFormulaSettingHelper {

    private static final String CACHE_KEY = "templateFormulaSettingContext";

    /**
     * The pending formula texts of the page, or an empty context when there are none.
     */
    public static TemplateFormulaSettingContext getTemplateFormulaSettingContextCache(IPageCache pageCache) {
        String cache = pageCache.get(CACHE_KEY);
        if (StringUtils.isEmpty(cache)) {
            return new TemplateFormulaSettingContext();
        }
        return JSON.parseObject(cache, TemplateFormulaSettingContext.class);
    }

    public static void cacheTemplateFormulaSettingContext(IPageCache pageCache, TemplateFormulaSettingContext context) {
        pageCache.put(CACHE_KEY, JSON.toJSONString(context));
    }

    /**
     * Writes the pending texts of cells that still hold a formula and deletes the removed cells'
     * texts, then empties the context.
     */
    public static void saveToDb(TemplateFormulaSettingContext context, Long modelId, Long templateId, Map<String, String> formulaMap) {
        Map<String, Map<String, String>> texts = new HashMap<>(context.getMultiLangMap().size());
        context.getMultiLangMap().forEach((cell, langs) -> {
            if (formulaMap != null && formulaMap.containsKey(cell)) {
                texts.put(cell, langs);
            }
        });
        TemplateMultiLangService.getInstance().update(modelId, templateId, texts, context.getDelCells());
        context.getMultiLangMap().clear();
        context.getDelCells().clear();
    }
}
