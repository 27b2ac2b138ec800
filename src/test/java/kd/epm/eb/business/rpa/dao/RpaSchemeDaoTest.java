/*
 * Tests RpaSchemeDao: copying a scheme, changing status, checking references, and building an
 * unsaved scheme from a reporting task. Each test instance's field initializers save a fresh
 * integration, template T1 and entity E1. The scheme helper saves an enabled scheme that
 * references all three. The tests check the DAO results against these rows.
 */
package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.regularreport.dao.EbReportingTaskDao;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import org.junit.jupiter.api.Test;

class RpaSchemeDaoTest {

    private final RpaSchemeDao dao = RpaSchemeDao.getInstance();
    /**
     * Later in the tests, createinifile set to true shows up as the built scheme's createini flag.
     */
    private final DynamicObject integration = Rows.save("eb_integration_regrpt", "cachefilename", "cache.xlsx", "createinifile", true);
    private final long integrationId = integration.getLong("id");
    private final DynamicObject template = Rows.save("eb_templateentity", "number", "T1");
    private final DynamicObject entity = Rows.save("epm_entitymembertree", "number", "E1");

    /** An enabled scheme of the integration with one template and one entity, all its references saved. */
    private long scheme(String number) {
        DynamicObject user = Rows.save("bos_user", "id", 1L);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rpa_scheme");
        // Each required reference is filled with a new row of the entity type that the property
        // points to, read from the scheme's metadata.
        for (String ref : new String[]{"model", "bizmodel", "datatype", "version", "period"}) {
            scheme.set(ref, Rows.save(scheme.getDataEntityType().getProperty(ref).getRefEntity()));
        }
        scheme.set("number", number);
        scheme.set("name", "Scheme");
        scheme.set("status", RpaConstants.Status.ENABLE.getValue());
        scheme.set("creater", user);
        scheme.set("modifier", user);
        scheme.set("rpaintegration", integration);
        scheme.set("rparobot", "robot");
        scheme.getDynamicObjectCollection("entrytemplate").addNew().set("template", template);
        scheme.getDynamicObjectCollection("entryentity").addNew().set("entity", entity);
        // The save assigns the id that the next line reads.
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme.getLong("id");
    }

    @Test
    void copyGetsCopyNumberDisabledStatusAndEntriesBySql() {
        // The integration id in the number keeps the copied numbers unique across test instances.
        String number = "S" + integrationId;
        long id = scheme(number);
        // Copying twice shows the numbering rule: the first copy is numbered S...copy and the
        // second S...copy1.
        dao.copyRpaScheme(id);
        dao.copyRpaScheme(id);
        DynamicObject copy = BusinessDataServiceHelper.loadSingle("eb_rpa_scheme", "id", new QFilter("number", "=", number + "copy").toArray());
        RpaScheme model = dao.loadToModel(copy.getLong("id"));
        // The copy's name gets the same suffix, "Scheme" becoming "Schemecopy". Its status is
        // disabled, the robot is cleared, and the template entries are carried over.
        assertEquals("Schemecopy", model.getName());
        assertEquals(RpaConstants.Status.DISABLE.getValue(), model.getStatus());
        assertNull(model.getRpaRobot());
        assertEquals("T1", model.getTemplate());
        assertTrue(dao.existsNumber(model.getModelId(), number + "copy1"));
    }

    @Test
    void statusAndReferenceChecks() {
        long id = scheme("S");
        // Returns false while the integration's only scheme is enabled and true once that scheme
        // is disabled. The check therefore matches schemes with the given status.
        assertFalse(dao.checkRpaIntegrationByRef(List.of(integrationId), RpaConstants.Status.DISABLE));
        dao.updateStatus(RpaConstants.Status.DISABLE, List.of(id));
        assertTrue(dao.checkRpaIntegrationByRef(List.of(integrationId), RpaConstants.Status.DISABLE));
        DynamicObject ref = Rows.save("eb_rpa_entity_ref", "rpainte", integrationId, "entity", entity);
        DynamicObject other = Rows.save("eb_rpa_entity_ref", "rpainte", integrationId, "entity", Rows.save("epm_entitymembertree"));
        // Entity E1 is in the scheme's entity entries, so this reference counts as used. The
        // reference to the freshly saved entity does not.
        assertTrue(dao.checkEntityByRpaSchemeRef(new DynamicObject[]{ref}));
        assertFalse(dao.checkEntityByRpaSchemeRef(new DynamicObject[]{other}));
    }

    @Test
    void schemeIsBuiltFromAReportingTask() {
        // Three entity references for the integration become three entity entries in the built
        // scheme.
        for (int i = 0; i < 3; i++) {
            Rows.save("eb_rpa_entity_ref", "rpainte", integrationId, "entity", entity);
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eb_reporting_task");
        task.set("scheme", integration);
        task.getDynamicObjectCollection("reportentry").addNew().set("basedatafield", template);
        // Two report entries with different templates become two template entries.
        task.getDynamicObjectCollection("reportentry").addNew().set("basedatafield", Rows.save("eb_templateentity"));
        SaveServiceHelper.save(new DynamicObject[]{task});
        DynamicObject built = dao.createRpaSchemeDy(EbReportingTaskDao.getInstance().loadSingle(task.getLong("id")), null);
        assertEquals(2, built.getDynamicObjectCollection("entrytemplate").size());
        assertEquals(3, built.getDynamicObjectCollection("entryentity").size());
        assertTrue(built.getBoolean("createini"));
        // checkTaskByScheme matches the task's scheme field. The integration id finds the task,
        // while the task's own id does not.
        assertTrue(EbReportingTaskDao.getInstance().checkTaskByScheme(List.of(integrationId)));
        assertFalse(EbReportingTaskDao.getInstance().checkTaskByScheme(List.of(task.getLong("id"))));
    }
}
