package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaFloat;
import kd.epm.eb.business.rpa.entity.RpaFormula;
import kd.epm.eb.common.utils.GlobalIdUtil;
import org.junit.jupiter.api.Test;

class RpaFormulaAndFloatDaoTest {

    private final long modelId = GlobalIdUtil.genGlobalLongId();
    private final long integrationId = GlobalIdUtil.genGlobalLongId();

    @Test
    void defaultSchemeIsCreatedOnceAndSqlClearsOtherDefaults() {
        RpaFormulaSchemeDao dao = RpaFormulaSchemeDao.getInstance();
        dao.createDefault(modelId, integrationId);
        dao.createDefault(modelId, integrationId);
        QFilter[] ofIntegration = {new QFilter("rpainte", "=", integrationId)};
        assertEquals(1, QueryServiceHelper.query("eb_rpa_inte_formula_sche", "id", ofIntegration).size());
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("eb_rpa_inte_formula_sche");
        other.set("model", modelId);
        other.set("rpainte", integrationId);
        other.set("number", "S2");
        other.set("isdefault", "1");
        SaveServiceHelper.save(new DynamicObject[]{other});
        dao.updateIsNotDefault(modelId, integrationId, other.getLong("id"));
        assertEquals("S2", dao.getDefaultScheme(modelId, integrationId).getString("number"));
        assertEquals("0", dao.getDefaultNumberScheme(modelId, integrationId).getString("isdefault"));
        assertTrue(dao.existsNumber(modelId, integrationId, null, "S2"));
        assertFalse(dao.existsNumber(modelId, integrationId, other.getLong("id"), "S2"));
    }

    @Test
    void formulasAreInsertedUpdatedAndDeletedAndSchemeDeleteTakesThem() {
        RpaFormulaSchemeDao.getInstance().createDefault(modelId, integrationId);
        long schemeId = RpaFormulaSchemeDao.getInstance().getDefaultScheme(modelId, integrationId).getLong("id");
        RpaFormulaDao dao = RpaFormulaDao.getInstance();
        RpaFormula formula = new RpaFormula();
        formula.setModel(modelId);
        formula.setRpaInteId(integrationId);
        formula.setFormulaScheme(schemeId);
        formula.setJqExamine("E1");
        RpaFormula gone = new RpaFormula();
        gone.setModel(modelId);
        gone.setRpaInteId(integrationId);
        gone.setFormulaScheme(schemeId);
        dao.save(new ArrayList<>(List.of(formula, gone)), null, null);
        assertTrue(formula.getId() > 0);
        assertEquals(1L, QueryServiceHelper.queryOne("eb_rpa_inte_formula", "creater",
                new QFilter[]{new QFilter("id", "=", formula.getId())}).getLong("creater"));
        formula.setJqExamine("E2");
        dao.save(null, List.of(formula), Set.of(gone.getId()));
        DynamicObject[] saved = dao.load(modelId, integrationId, 0L, schemeId);
        assertEquals(1, saved.length);
        assertEquals("E2", saved[0].getString("jqexamine"));
        RpaFormulaSchemeDao.getInstance().delete(List.of(integrationId));
        assertEquals(0, dao.load(modelId, integrationId, schemeId).length);
    }

    @Test
    void regularReportFloatRowsComeFromTheSheetRanges() {
        DynamicObject sheet = BusinessDataServiceHelper.newDynamicObject("eb_rpa_integration_sheet");
        sheet.set("rpainte", integrationId);
        sheet.set("mappingstatus", "1");
        sheet.set("effectstatus", "1");
        sheet.set("number", "A01");
        sheet.set("jqrange", "A1:B5;A7:B9");
        sheet.set("jqdbffile", "f1;f2");
        sheet.set("floatmapping", "R1;R2");
        SaveServiceHelper.save(new DynamicObject[]{sheet});
        DynamicObject[] floats = RpaFloatDao.getInstance().load(modelId, integrationId, true);
        assertEquals(2, floats.length);
        assertEquals("f1", floats[0].getString("jqdbfname"));
        assertEquals("f1.DBF", floats[0].getString("jqdbffile"));
        assertEquals("A7:B9", floats[1].getString("jqrange"));
        assertEquals(List.of("R1", "R2"), Arrays.stream(floats).map(f -> f.getString("range")).collect(Collectors.toList()));
    }

    @Test
    void floatSaveDeletesRowsLeftOutOfTheUpdateList() {
        RpaFloat kept = new RpaFloat();
        kept.setModel(modelId);
        kept.setRpaInteId(integrationId);
        kept.setRange("R1");
        RpaFloat dropped = new RpaFloat();
        dropped.setModel(modelId);
        dropped.setRpaInteId(integrationId);
        RpaFloatDao.getInstance().save(List.of(kept, dropped), null);
        kept.setJqRange("A1:B5");
        RpaFloatDao.getInstance().save(null, List.of(kept));
        DynamicObject[] floats = RpaFloatDao.getInstance().load(modelId, integrationId, false);
        assertEquals(1, floats.length);
        assertEquals("A1:B5", floats[0].getString("jqrange"));
        assertEquals("R1", floats[0].getString("range"));
    }
}
