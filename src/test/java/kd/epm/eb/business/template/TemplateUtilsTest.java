/*
 * Checks template lookups against stored rows. queryTemplate with a true flag is expected to read
 * only eb_templateentity_bg rows and to return nothing when there is no filter. queryExclusiveDim
 * is expected to return the number of the dimension linked to a model and template in
 * eb_setexclusive, or an empty string when no link exists.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.epm.eb.Rows;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.QFBuilder;

class TemplateUtilsTest {

    @Test
    void templatesAndExclusiveDimensionAreLookedUp() {
        Rows.save("eb_templateentity_bg", "id", 8701L, "model", 870L, "number", "B01", "name", "New");
        Rows.save("eb_templateentity", "id", 8702L, "model", 870L, "number", "O01", "name", "Old");
        // A null filter yields an empty map, not every template.
        assertTrue(TemplateUtils.queryTemplate(true, null).isEmpty());
        Map<Long, DynamicObject> templates = TemplateUtils.queryTemplate(true, new QFBuilder("model", "=", 870L));
        assertEquals("B01", templates.get(8701L).getString("number"));
        // Both rows carry model 870, so a size of 1 shows that the true flag leaves out the Old
        // row in eb_templateentity.
        assertEquals(1, templates.size());

        // With no eb_setexclusive row the result is an empty string, not null.
        assertEquals("", TemplateUtils.queryExclusiveDim(870L, 8702L));
        long dimension = Rows.save("epm_dimension", "number", "Entity").getLong("id");
        // The link row stores the dimension id; the lookup resolves it to the dimension's number.
        Rows.save("eb_setexclusive", "model", 870L, "template", 8702L, "dimension", dimension);
        assertEquals("Entity", TemplateUtils.queryExclusiveDim(870L, 8702L));
    }
}
