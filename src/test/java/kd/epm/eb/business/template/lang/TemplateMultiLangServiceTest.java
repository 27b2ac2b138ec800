/*
 * Exercises template texts stored per cell and language. store seeds two rows through the DAO, the
 * service's fullUpdate, update and copyMultiLang change them, and stored reads them back as a map
 * for comparison. The tests use distinct template ids (8801 to 8805) under model 880, so their
 * rows do not overlap. The last test also checks that openMultiLang follows the BG092 model
 * parameter.
 */
package kd.epm.eb.business.template.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.epm.eb.Rows;

class TemplateMultiLangServiceTest {

    private final TemplateMultiLangService service = TemplateMultiLangService.getInstance();
    private final TemplateMultiLangDao dao = TemplateMultiLangDao.getInstance();

    private Map<String, String> stored(long modelId, long templateId) {
        // Keys join cell and language with a slash, e.g. A1/zh, so one map holds every text of the
        // template.
        Map<String, String> texts = new TreeMap<>();
        // With a null language, rows of every language come back, as the two-language expectations
        // below require.
        dao.queryByLang(modelId, templateId, null).forEach(row ->
                texts.put(row.getString("cell") + "/" + row.getString("langnumber"), row.getString("content")));
        return texts;
    }

    private void store(long templateId) {
        // Seeds A1 in en as y and B2 in zh as z.
        dao.batchSave(new ArrayList<>(List.of(dao.packageDynamicObject(null, 880L, templateId, "A1", "en", "y"),
                dao.packageDynamicObject(null, 880L, templateId, "B2", "zh", "z"))), null, null);
    }

    @Test
    void fullUpdateInsertsKeepsAndDeletesAbsentCells() {
        store(8801L);
        // A1/en survives although it is not in the input, A1/zh is added, and B2, absent from the
        // map, is deleted.
        service.fullUpdate(880L, 8801L, Map.of("A1", Map.of("zh", "x")));
        assertEquals(Map.of("A1/en", "y", "A1/zh", "x"), stored(880L, 8801L));
    }

    @Test
    void updateDeletesOnNullOrBlankAndDropsGivenCells() {
        store(8802L);
        // The empty string deletes A1/en, and the set names B2 for removal, so nothing remains.
        service.update(880L, 8802L, Map.of("A1", Map.of("en", "")), Set.of("B2"));
        assertEquals(Map.of(), stored(880L, 8802L));

        store(8803L);
        // A HashMap is needed because Map.of rejects null values.
        Map<String, String> deleted = new HashMap<>();
        deleted.put("en", null);
        // A1's null deletes it, B2 is overwritten with z2, and C3's blank text is not inserted.
        service.update(880L, 8803L, Map.of("A1", deleted, "B2", Map.of("zh", "z2"), "C3", Map.of("en", " ")), null);
        assertEquals(Map.of("B2/zh", "z2"), stored(880L, 8803L));
    }

    @Test
    void copyRetargetsTextsAndTheSwitchFollowsParameter() {
        store(8804L);
        service.copyMultiLang(880L, Map.of(8804L, 8805L));
        assertEquals(stored(880L, 8804L), stored(880L, 8805L));

        assertFalse(service.openMultiLang(880L));
        // A BG092 value of 1 turns multi-language on; with no such row it stays off.
        Rows.save("eb_modelparam", "model", 880L, "number", "BG092", "value", "1");
        assertTrue(service.openMultiLang(880L));
    }
}
