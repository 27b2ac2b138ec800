package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.regularreport.dao.EbReportingTaskDao;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import org.junit.jupiter.api.Test;

class RpaSchemeDaoTest {

    private final RpaSchemeDao dao = RpaSchemeDao.getInstance();

    private static DynamicObject row(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private final DynamicObject integration = row("eb_integration_regrpt", "number", "R", "cachefilename", "cache.xlsx",
            "createinifile", true, "filetype", "xlsx");
    private final DynamicObject template = row("eb_templateentity", "number", "T1");
    private final DynamicObject entity = row("epm_entitymembertree", "number", "E1");

    private DynamicObject scheme(String number) {
        DynamicObject user = row("bos_user", "id", 1L, "number", "admin");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rpa_scheme");
        for (String ref : new String[]{"model", "bizmodel", "datatype", "version", "period"}) {
            scheme.set(ref, row(scheme.getDataEntityType().getProperty(ref).getRefEntity(), "number", ref));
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
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return scheme;
    }

    @Test
    void copyGetsCopyNumberDisabledStatusAndEntriesBySql() {
        String number = "S" + integration.getPkValue();
        long id = scheme(number).getLong("id");
        dao.copyRpaScheme(id);
        long copyId = QueryServiceHelper.queryOne("eb_rpa_scheme", "id", new QFilter[]{new QFilter("number", "=", number + "copy")}).getLong("id");
        RpaScheme copy = dao.loadToModel(copyId);
        assertEquals("Schemecopy", copy.getName());
        assertEquals(RpaConstants.Status.DISABLE.getValue(), copy.getStatus());
        assertNull(copy.getRpaRobot());
        assertEquals("T1", copy.getTemplate());
        assertEquals("E1", copy.getEntity());
        dao.copyRpaScheme(id);
        assertTrue(dao.existsNumber(copy.getModelId(), number + "copy1"));
    }

    @Test
    void statusAndReferenceChecks() {
        long id = scheme("S").getLong("id");
        long integrationId = integration.getLong("id");
        assertFalse(dao.checkRpaIntegrationByRef(List.of(integrationId), RpaConstants.Status.DISABLE));
        dao.updateStatus(RpaConstants.Status.DISABLE, List.of(id));
        assertEquals("2", dao.queryStatus(List.of(id)).get(0).getString("status"));
        assertTrue(dao.checkRpaIntegrationByRef(List.of(integrationId), RpaConstants.Status.DISABLE));
        DynamicObject ref = row("eb_rpa_entity_ref", "rpainte", integrationId, "entity", entity);
        DynamicObject other = row("eb_rpa_entity_ref", "rpainte", integrationId, "entity", row("epm_entitymembertree", "number", "E2"));
        assertTrue(dao.checkEntityByRpaSchemeRef(new DynamicObject[]{ref}));
        assertFalse(dao.checkEntityByRpaSchemeRef(new DynamicObject[]{other}));
        dao.deleteById(List.of(id));
        assertNull(dao.loadToModel(id));
    }

    @Test
    void schemeIsBuiltFromAReportingTask() {
        long integrationId = integration.getLong("id");
        for (int i = 0; i < 3; i++) {
            row("eb_rpa_entity_ref", "rpainte", integrationId, "entity", entity);
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eb_reporting_task");
        task.set("scheme", integration);
        task.set("exportpath", "/out");
        task.getDynamicObjectCollection("reportentry").addNew().set("basedatafield", template);
        task.getDynamicObjectCollection("reportentry").addNew().set("basedatafield", row("eb_templateentity", "number", "T2"));
        SaveServiceHelper.save(new DynamicObject[]{task});
        DynamicObject built = dao.createRpaSchemeDy(EbReportingTaskDao.getInstance().loadSingle(task.getLong("id")), null);
        assertEquals(2, built.getDynamicObjectCollection("entrytemplate").size());
        assertEquals(3, built.getDynamicObjectCollection("entryentity").size());
        assertEquals("cache.xlsx", built.getString("filename"));
        assertEquals("/out", built.getString("exportpath"));
        assertTrue(built.getBoolean("createini"));
        assertTrue(EbReportingTaskDao.getInstance().checkTaskByScheme(List.of(integrationId)));
        assertFalse(EbReportingTaskDao.getInstance().checkTaskByScheme(List.of(task.getLong("id"))));
    }
}
