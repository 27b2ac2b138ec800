/*
 * Tests the RPA formula-scheme, formula and float-area DAOs by saving through them and reading
 * back through their load methods or direct queries. Each test instance generates fresh model and
 * integration ids, so the filters in one test do not match rows left by another. Two helpers build
 * unsaved formula and float objects tied to those ids. A float load with the flag set to true
 * derives the float rows from an integration sheet row. With the flag set to false, it returns the
 * stored float rows.
 */
package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.rpa.entity.RpaFloat;
import kd.epm.eb.business.rpa.entity.RpaFormula;
import kd.epm.eb.common.utils.GlobalIdUtil;
import org.junit.jupiter.api.Test;

class RpaFormulaAndFloatDaoTest {

    /**
     * Both ids come from the global id generator when the instance is created. Every row these
     * tests save or query is keyed by them.
     */
    private final long modelId = GlobalIdUtil.genGlobalLongId();
    private final long integrationId = GlobalIdUtil.genGlobalLongId();
    private final RpaFormulaSchemeDao schemes = RpaFormulaSchemeDao.getInstance();

    /**
     * Builds an unsaved formula in the given scheme. Only the examine text varies between tests.
     */
    private RpaFormula formula(long schemeId, String examine) {
        RpaFormula formula = new RpaFormula();
        formula.setModel(modelId);
        formula.setRpaInteId(integrationId);
        formula.setFormulaScheme(schemeId);
        formula.setJqExamine(examine);
        return formula;
    }

    private RpaFloat floatArea(String range) {
        RpaFloat area = new RpaFloat();
        area.setModel(modelId);
        area.setRpaInteId(integrationId);
        area.setRange(range);
        return area;
    }

    @Test
    void defaultSchemeIsCreatedOnceAndSqlClearsOtherDefaults() {
        // A second createDefault for the same integration must detect the existing scheme, because
        // the query below expects exactly one scheme row.
        schemes.createDefault(modelId, integrationId);
        schemes.createDefault(modelId, integrationId);
        assertEquals(1, QueryServiceHelper.query("eb_rpa_inte_formula_sche", "id", new QFilter[]{new QFilter("rpainte", "=", integrationId)}).size());
        // This second scheme is also flagged as default. updateIsNotDefault with its id clears the
        // flag on the other schemes, so getDefaultScheme then returns S2.
        long other = Rows.save("eb_rpa_inte_formula_sche", "model", modelId, "rpainte", integrationId, "number", "S2", "isdefault", "1").getLong("id");
        schemes.updateIsNotDefault(modelId, integrationId, other);
        assertEquals("S2", schemes.getDefaultScheme(modelId, integrationId).getString("number"));
        assertTrue(schemes.existsNumber(modelId, integrationId, null, "S2"));
        // Passing S2's own id excludes it from the check, so a scheme keeping its current number
        // does not clash with itself.
        assertFalse(schemes.existsNumber(modelId, integrationId, other, "S2"));
    }

    @Test
    void formulasAreInsertedUpdatedAndDeletedAndSchemeDeleteTakesThem() {
        schemes.createDefault(modelId, integrationId);
        long schemeId = schemes.getDefaultScheme(modelId, integrationId).getLong("id");
        RpaFormulaDao dao = RpaFormulaDao.getInstance();
        RpaFormula kept = formula(schemeId, "E1");
        RpaFormula gone = formula(schemeId, "E0");
        // The arguments are inserts, updates and ids to delete. This call inserts both formulas
        // and gives them the ids that the next save depends on.
        dao.save(new ArrayList<>(List.of(kept, gone)), null, null);
        // The insert fills the creater column, which this test expects to be 1.
        assertEquals(1L, QueryServiceHelper.queryOne("eb_rpa_inte_formula", "creater", new QFilter[]{new QFilter("id", "=", kept.getId())}).getLong("creater"));
        kept.setJqExamine("E2");
        // In one call, kept is updated to E2 and gone is deleted by its id.
        dao.save(null, List.of(kept), Set.of(gone.getId()));
        DynamicObject[] saved = dao.load(modelId, integrationId, 0L, schemeId);
        assertEquals(1, saved.length);
        assertEquals("E2", saved[0].getString("jqexamine"));
        // Deleting the scheme by integration id also removes its formulas, so the scheme-filtered
        // load below returns nothing.
        schemes.delete(List.of(integrationId));
        assertEquals(0, dao.load(modelId, integrationId, schemeId).length);
    }

    @Test
    void regularReportFloatRowsComeFromTheSheetRanges() {
        // The sheet is stored as mapped and effective. Its ranges, DBF files and float mappings
        // are semicolon-separated lists of equal length.
        Rows.save("eb_rpa_integration_sheet", "rpainte", integrationId, "mappingstatus", "1", "effectstatus", "1",
                "jqrange", "A1:B5;A7:B9", "jqdbffile", "f1;f2", "floatmapping", "R1;R2");
        // Passing true builds the floats from the sheet lists by position. The first float pairs
        // A1:B5 with f1 and R1, and the second pairs A7:B9 with f2 and R2.
        DynamicObject[] floats = RpaFloatDao.getInstance().load(modelId, integrationId, true);
        assertEquals(2, floats.length);
        // The stored file name f1 comes back with the .DBF suffix added.
        assertEquals("f1.DBF", floats[0].getString("jqdbffile"));
        assertEquals("A7:B9", floats[1].getString("jqrange"));
        assertEquals("R2", floats[1].getString("range"));
    }

    @Test
    void floatSaveDeletesRowsLeftOutOfTheUpdateList() {
        RpaFloat kept = floatArea("R1");
        RpaFloatDao.getInstance().save(List.of(kept, floatArea("R2")), null);
        kept.setJqRange("A1:B5");
        // The update list holds only kept, so the save deletes the R2 float that is missing from
        // it. The update list therefore acts as the full set for the integration.
        RpaFloatDao.getInstance().save(null, List.of(kept));
        DynamicObject[] floats = RpaFloatDao.getInstance().load(modelId, integrationId, false);
        assertEquals(1, floats.length);
        assertEquals("A1:B5", floats[0].getString("jqrange"));
    }
}
