/*
 * Tests TemplateService: number and name uniqueness, validation of selected dimension relations,
 * the saveTemplate sequence and its rollback, and template style saving. Each test uses its own
 * model id (810 to 850) so their rows do not meet. saveTemplate is checked for the template row,
 * the rule relation, the report section's area ranges, the cell formula texts, and the page cache
 * that holds pending texts.
 */
package kd.epm.eb.business.template;

import static kd.epm.eb.Rows.save;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.lang.TemplateMultiLangDao;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateFormulaSettingContext;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.spread.template.TemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;

class TemplateServiceTest {

    private final TemplateService service = TemplateService.getInstance();
    @Test
    void numberAndNameAreUniqueWithinModelExceptForTheTemplateItself() {
        save("eb_templateentity", "id", 8107L, "model", 810L, "number", "T01", "name", "Budget");
        // Another template (8105) reusing T01 in model 810 is refused with the number in the
        // message. The owner 8107 and model 811 pass.
        KDBizException e = assertThrows(KDBizException.class, () -> service.checkNumberUnique(8105L, 810L, "T01"));
        assertTrue(e.getMessage().contains("T01"));
        assertDoesNotThrow(() -> service.checkNumberUnique(8107L, 810L, "T01"));
        assertDoesNotThrow(() -> service.checkNumberUnique(0L, 811L, "T01"));
        // A null template id means a new template, so the existing name Budget clashes.
        assertThrows(KDBizException.class, () -> service.checkNameUnique(null, 810L, "Budget"));
        assertNull(service.getBusinessmodelIdLong(null));
    }

    /**
     * Saves a dimension relation in model 820 with both views 0 and returns its id.
     */
    private long relation(long dim, String type, long relDim, String relType) {
        return save("epm_dimensionrelation", "model", 820L, "dimension", dim, "view", 0L, "type", type,
                "reldimension", relDim, "relview", 0L, "reltype", relType).getLong("id");
    }

    @Test
    void dimensionRelationChecksThrowOnMixedTypesRepeatsAndCycles() {
        long ab = relation(1L, "member", 2L, "member");
        long bc = relation(2L, "member", 3L, "member");
        long ca = relation(3L, "member", 1L, "member");
        long abAgain = relation(1L, "member", 2L, "member");
        long bcByProperty = relation(2L, "member", 3L, "property");
        // The chain 1→2→3 is accepted.
        assertDoesNotThrow(() -> service.checkSelectedDimrelation(List.of(ab, bc), 820L, 0L));
        KDBizException repeat = assertThrows(KDBizException.class, () -> service.checkSelectedDimrelation(List.of(ab, abAgain), 820L, 0L));
        assertTrue(repeat.getMessage().contains("重复"));
        // Adding 3→1 closes the chain into a cycle.
        KDBizException cycle = assertThrows(KDBizException.class, () -> service.checkSelectedDimrelation(List.of(ab, bc, ca), 820L, 0L));
        assertTrue(cycle.getMessage().contains("循环"));
        // bcByProperty repeats bc's dimension pair with a property type. The error is the
        // mixed-type one rather than the repeat one, so types are checked before repeats.
        KDBizException mixed = assertThrows(KDBizException.class,
                () -> service.checkSelectedDimrelation(List.of(bc, ca, bcByProperty), 820L, 0L));
        assertTrue(mixed.getMessage().contains("按属性"));
    }

    /**
     * Builds a template model with one area A1:D9 and a formula only on C3. A null model id makes
     * saveTemplate fail in the rollback test.
     */
    private static TemplateModel model(Long modelId, long templateId) {
        TemplateModel model = new TemplateModel();
        model.setModelId(modelId);
        model.setTemplateId(templateId);
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange("A1:D9");
        model.setAreaRanges(List.of(area));
        model.setFormulaMap(Map.of("C3", "=A3+B3"));
        return model;
    }

    /**
     * Caches pending English texts for C3, which has a formula, and D4, which has none.
     */
    private static PageCache pendingTexts() {
        TemplateFormulaSettingContext context = new TemplateFormulaSettingContext();
        context.getMultiLangMap().put("C3", Map.of("en", "Total"));
        context.getMultiLangMap().put("D4", Map.of("en", "No formula"));
        PageCache pageCache = new PageCache();
        TemplateFormulaSettingHelper.cacheTemplateFormulaSettingContext(pageCache, context);
        return pageCache;
    }

    @Test
    void saveTemplateSavesBindsRefreshesAndWritesFormulaTexts() {
        // The report rule in model 830 is what the saved template must be bound to. The section
        // row for template 8301 must get the model's area ranges.
        save("eb_reportrule", "model", 830L, "number", "R1");
        long section = save("eb_rptsection", "template", 8301L).getLong("id");
        PageCache pageCache = pendingTexts();
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
        template.set("id", 8301L);
        template.set("model", 830L);
        template.set("number", "T30");

        service.saveTemplate(8301L, template, model(830L, 8301L), pageCache);

        assertTrue(QueryServiceHelper.exists("eb_templateentity", 8301L));
        assertTrue(QueryServiceHelper.exists("eb_rulerelation", new QFilter("template", "=", 8301L).toArray()));
        assertEquals("A1:D9", BusinessDataServiceHelper.loadSingle(section, "eb_rptsection").getString("arearanges"));
        assertEquals("Total", TemplateMultiLangDao.getInstance().queryByCell(830L, 8301L, "C3").get(0).getString("content"));
        // D4 has no formula, so its text is not written.
        assertTrue(TemplateMultiLangDao.getInstance().queryByCell(830L, 8301L, "D4").isEmpty());
        // The pending texts are removed from the page cache once the save succeeds.
        assertTrue(TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(pageCache).getMultiLangMap().isEmpty());
    }

    @Test
    void saveTemplateIsRolledBackWhenOneStepThrows() {
        save("eb_reportrule", "model", 840L, "number", "R1");
        PageCache pageCache = pendingTexts();
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
        template.set("id", 8401L);
        template.set("model", 840L);

        // A template model without its model id fails when the formula texts are written.
        assertThrows(NullPointerException.class, () -> service.saveTemplate(8401L, template, model(null, 8401L), pageCache));

        // The template and the rule relation saved before the failure are both absent, so the
        // steps share one transaction.
        assertFalse(QueryServiceHelper.exists("eb_templateentity", 8401L));
        assertFalse(QueryServiceHelper.exists("eb_rulerelation", new QFilter("template", "=", 8401L).toArray()));
        // The pending texts stay in the cache when the save fails.
        assertEquals("Total", TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(pageCache).getMultiLangMap().get("C3").get("en"));
    }

    @Test
    void styleSaveUpdatesByIdAndTheDefaultIsInsertedOnce() {
        long defaultId = service.insertDefaultTemplateStylePojo(850L);
        // The default style is inserted only once, and the second call returns the same id.
        assertEquals(defaultId, service.insertDefaultTemplateStylePojo(850L));
        TemplateStylePojo style = new TemplateStylePojo();
        style.setNumber("S1");
        style.setContent("{\"font\":\"bold\"}");
        Long id = service.saveTemplateStyle(850L, style);
        style.setContent("{}");
        // Saving the same style again returns the first id and overwrites the content instead of
        // adding a row.
        assertEquals(id, service.saveTemplateStyle(850L, style));
        assertEquals("{}", BusinessDataServiceHelper.loadSingle(id, "eb_templatestyle").getString("content"));
    }
}
