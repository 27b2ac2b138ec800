/*
 * Exercises copy, delete and number checking on the regular-report integration DAO against stored
 * rows. Each test gets a fresh model, and record numbers are suffixed with its id so they do not
 * clash across tests. The integration helper stores a full set of child rows, so copy and delete
 * can be checked table by table.
 */
package kd.epm.eb.business.regularreport.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaDao;
import kd.epm.eb.business.rpa.dao.RpaFormulaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaFormula;
import kd.epm.eb.common.regularreport.enums.StatusEnum;
import org.junit.jupiter.api.Test;

class EbRegRptIntegrationDaoTest {

    private final EbRegRptIntegrationDao dao = EbRegRptIntegrationDao.getInstance();
    /**
     * Field initializers run again for each test instance, so every test saves its own model.
     */
    private final DynamicObject model = Rows.save("epm_model");
    private final long modelId = model.getLong("id");

    /** An integration with two entity refs, a sheet with a cell, a default formula scheme with a formula, an attachment. */
    private long integration(String number) {
        long id = Rows.save("eb_integration_regrpt", "number", number, "name", "Report", "model", model).getLong("id");
        Rows.save("eb_rpa_entity_ref", "rpainte", id, "entity", 501L);
        Rows.save("eb_rpa_entity_ref", "rpainte", id, "entity", 502L);
        DynamicObject sheet = Rows.save("eb_rpa_integration_sheet", "rpainte", id, "sheetname", "A01 Revenue");
        Rows.save("eb_rpa_integration_cell", "rpainte", id, "sheet", sheet);
        // The default scheme must exist before the formula is created, because the formula takes
        // its scheme id from getDefaultScheme.
        RpaFormulaSchemeDao.getInstance().createDefault(modelId, id);
        RpaFormula formula = new RpaFormula();
        formula.setModel(modelId);
        formula.setRpaInteId(id);
        formula.setFormulaScheme(RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, id).getLong("id"));
        RpaFormulaDao.getInstance().save(new ArrayList<>(List.of(formula)), null, null);
        // Attachments are linked by bill type and by the integration id as a string.
        Rows.save("bos_attachment", "fbilltype", "eb_integration_regrpt", "finterid", String.valueOf(id), "ffileid", "/r.xml");
        return id;
    }

    private static int count(String entity, String field, Object id) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", id)}).size();
    }

    @Test
    void copyTakesEveryChildUnderTheNewHeader() {
        String number = "R" + modelId;
        dao.copyRpaIntegration(integration(number));
        // The copy is found by the source number with "copy" appended.
        DynamicObject copy = dao.queryOne("id, status", new QFilter[]{new QFilter("number", "=", number + "copy")});
        long id = copy.getLong("id");
        assertEquals(StatusEnum.DRAFT.getValue(), copy.getString("status"));
        assertEquals(List.of(501L, 502L), RpaEntityRefDao.getInstance().getEntityIds(id));
        // The copied cell points at the copied sheet, not at the source sheet.
        assertEquals(RpaIntegrationSheetDao.getInstance().load(id).get(0).getId(),
                QueryServiceHelper.queryOne("eb_rpa_integration_cell", "sheet", new QFilter[]{new QFilter("rpainte", "=", id)}).getLong("sheet"));
        long schemeId = RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, id).getLong("id");
        assertEquals(1, RpaFormulaDao.getInstance().load(modelId, id, schemeId).length);
        assertEquals(1, count("bos_attachment", "finterid", String.valueOf(id)));
    }

    @Test
    void failedCopyLeavesNothingBehind() {
        // No formula scheme is created here, so the copy is expected to throw. The entity-ref
        // count is taken first so the test can check that no copied refs remain afterwards.
        long id = Rows.save("eb_integration_regrpt", "number", "N" + modelId, "name", "No scheme", "model", model).getLong("id");
        Rows.save("eb_rpa_entity_ref", "rpainte", id, "entity", 501L);
        int refs = QueryServiceHelper.query("eb_rpa_entity_ref", "id", null).size();
        assertThrows(KDBizException.class, () -> dao.copyRpaIntegration(id));
        assertFalse(dao.exists(new QFilter[]{new QFilter("number", "=", "N" + modelId + "copy")}));
        assertEquals(refs, QueryServiceHelper.query("eb_rpa_entity_ref", "id", null).size());
    }

    @Test
    void deleteRemovesTheIntegrationWithItsChildren() {
        long id = integration("D" + modelId);
        dao.delete(List.of(id));
        assertFalse(dao.exists(new QFilter[]{new QFilter("id", "=", id)}));
        // A zero sum means none of the four child tables keeps a row for the deleted id.
        assertEquals(0, count("eb_rpa_integration_sheet", "rpainte", id) + count("eb_rpa_integration_cell", "rpainte", id)
                + count("eb_rpa_entity_ref", "rpainte", id) + count("bos_attachment", "finterid", String.valueOf(id)));
    }

    @Test
    void numberCheckIgnoresCaseAndTheRecordItself() {
        // Stored as "ab1", it still matches "AB1". Passing the record's own id excludes it from
        // the check, while 0L excludes nothing.
        long id = Rows.save("eb_integration_regrpt", "number", "ab1", "model", model).getLong("id");
        assertTrue(dao.checkNumberExisted("AB1", modelId, 0L));
        assertFalse(dao.checkNumberExisted("AB1", modelId, id));
    }
}
