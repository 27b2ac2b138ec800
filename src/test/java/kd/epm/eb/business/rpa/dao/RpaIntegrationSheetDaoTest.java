/*
 * Tests the integration-sheet DAO, which stores the form rows that map workbook sheets to
 * templates. saveMapping persists a collection of form rows, and load returns the sheets in
 * sequence order. The tests also cover template id listing, effect-status updates, the template
 * reference check against RPA schemes, and the entity-reference number check. The rows helper
 * builds the form collections, and sheetIds returns the loaded sheet ids in load order.
 */
package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.epm.eb.Rows;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.utils.GlobalIdUtil;
import org.junit.jupiter.api.Test;

class RpaIntegrationSheetDaoTest {

    private final RpaIntegrationSheetDao dao = RpaIntegrationSheetDao.getInstance();
    private final long integrationId = GlobalIdUtil.genGlobalLongId();

    /** Form rows {sheetname, template number or null, effectstatus}; rows with a template are mapped. */
    private static DynamicObjectCollection rows(Object... values) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // The values are read three at a time. A count that is not a multiple of three fails on
        // values[i + 1] or values[i + 2].
        for (int i = 0; i < values.length; i += 3) {
            DynamicObject row = rows.addNew();
            row.set("sheetname", values[i]);
            if (values[i + 1] != null) {
                // An existing template object is reused as is, so one template can appear on
                // several rows. A string saves a new template with that name.
                row.set("template", values[i + 1] instanceof DynamicObject ? values[i + 1] : Rows.save("eb_templateentity", "name", values[i + 1]));
                // A row without a template gets no mapping status, and the following test relies
                // on this.
                row.set("mappingstatus", RpaConstants.MappingStatus.MAPPING.getValue());
            }
            row.set("effectstatus", values[i + 2]);
        }
        return rows;
    }

    private List<Long> sheetIds() {
        return dao.load(integrationId).stream().map(RpaIntegrationSheet::getId).collect(Collectors.toList());
    }

    @Test
    void saveMappingNumbersRowsAndSplitsSheetNames() {
        // The first row is saved with effect status 1 and the second with effect status 0.
        dao.saveMapping(integrationId, rows("A01 Revenue Plan", "T5", "1", "B02 Cost", "T6", "0"));
        List<RpaIntegrationSheet> sheets = dao.load(integrationId);
        // Sequence numbers follow row order starting at 1, so the second row gets 2.
        assertEquals(2, sheets.get(1).getSeqNum());
        // "A01 Revenue Plan" is split on spaces. The first word becomes the number and the second
        // becomes the name, so "Plan" is not kept.
        assertEquals("A01", sheets.get(0).getNumber());
        assertEquals("Revenue", sheets.get(0).getName());
        // Only the first sheet's template is listed, and that is the one saved with effect status
        // 1.
        assertEquals(List.of(sheets.get(0).getTemplateId()), dao.getTemplateIds(integrationId));
    }

    @Test
    void templateMappedTwiceIsRefusedAndOldMappingStays() {
        DynamicObject template = Rows.save("eb_templateentity", "name", "T7");
        dao.saveMapping(integrationId, rows("A01 Revenue", template, "1"));
        // The same template object on two rows is refused with a KDBizException.
        assertThrows(KDBizException.class, () -> dao.saveMapping(integrationId, rows("A01 X", template, "1", "A02 Y", template, "1")));
        // The earlier mapping survives the refused save, so the duplicate check runs before the
        // stored rows change.
        assertEquals("A01 Revenue", dao.load(integrationId).get(0).getSheetName());
    }

    @Test
    void unmappedRowIsNotActivated() {
        dao.saveMapping(integrationId, rows("A01 Mapped", "T8", "0", "A02 Unmapped", null, "0"));
        // Returns false because one selected sheet is unmapped. Even so, the mapped sheet is
        // switched to effective.
        assertFalse(dao.updateEffectStatus(sheetIds(), RpaConstants.EffectStatus.EFFECTIVE));
        assertEquals(List.of("1", "0"), dao.load(integrationId).stream().map(RpaIntegrationSheet::getEffectStatus).collect(Collectors.toList()));
    }

    @Test
    void templateRefSqlSeesSchemesSavedByTheOrm() {
        DynamicObject used = Rows.save("eb_templateentity", "name", "T9");
        dao.saveMapping(integrationId, rows("A01 Used", used, "1", "A02 Free", "T10", "1"));
        // An RPA scheme saved through the ORM has a template entry pointing at the first sheet's
        // template.
        Rows.saveWithRow("eb_rpa_scheme", "entrytemplate", new Object[]{"template", used}, "rpaintegration", integrationId);
        assertTrue(dao.queryTemplateRef(integrationId, sheetIds()));
        // The sublist holds only the second sheet, whose template T10 no scheme uses, so the check
        // returns false.
        assertFalse(dao.queryTemplateRef(integrationId, sheetIds().subList(1, 2)));
    }

    @Test
    void entityRefNumberCheckExcludesTheRecordItself() {
        RpaEntityRefDao refs = RpaEntityRefDao.getInstance();
        RpaEntityRef ref = new RpaEntityRef();
        ref.setRpaInteId(integrationId);
        ref.setEntityId(501L);
        ref.setCorpNumber("C1");
        ref.setReportType("A");
        refs.save(List.of(ref));
        long id = refs.load(501L, integrationId).getLong("id");
        assertTrue(refs.numberIsExists(null, "C1", "A", integrationId));
        // Passing the reference's own id excludes it, so the same C1/A pair no longer counts as
        // taken.
        assertFalse(refs.numberIsExists(id, "C1", "A", integrationId));
    }
}
