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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.utils.GlobalIdUtil;
import org.junit.jupiter.api.Test;

class RpaIntegrationSheetDaoTest {

    private final RpaIntegrationSheetDao dao = RpaIntegrationSheetDao.getInstance();
    private final long integrationId = GlobalIdUtil.genGlobalLongId();

    private static DynamicObject template(String number) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
        template.set("number", number);
        template.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{template});
        return template;
    }

    /** Form rows {sheetname, template or null, effectstatus}, mapped where they have a template. */
    private static DynamicObjectCollection rows(Object... values) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < values.length; i += 3) {
            DynamicObject row = rows.addNew();
            row.set("sheetname", values[i]);
            row.set("template", values[i + 1]);
            row.set("mappingstatus", values[i + 1] == null ? null : RpaConstants.MappingStatus.MAPPING.getValue());
            row.set("effectstatus", values[i + 2]);
        }
        return rows;
    }

    @Test
    void saveMappingNumbersRowsAndSplitsSheetNames() {
        DynamicObject first = template("T5");
        dao.saveMapping(integrationId, rows("A01 Revenue Plan", first, "1", "B02 Cost", template("T6"), "0"));
        List<RpaIntegrationSheet> sheets = dao.load(integrationId);
        assertEquals(List.of(1, 2), sheets.stream().map(RpaIntegrationSheet::getSeqNum).collect(Collectors.toList()));
        assertEquals("A01", sheets.get(0).getNumber());
        assertEquals("Revenue", sheets.get(0).getName());
        assertEquals(integrationId, sheets.get(0).getRpaInteId());
        assertEquals(List.of(first.getLong("id")), dao.getTemplateIds(integrationId));
        assertEquals(1, dao.query(integrationId, null).size());
    }

    @Test
    void templateMappedTwiceIsRefusedAndOldMappingStays() {
        DynamicObject template = template("T7");
        dao.saveMapping(integrationId, rows("A01 Revenue", template, "1"));
        assertThrows(KDBizException.class, () -> dao.saveMapping(integrationId, rows("A01 X", template, "1", "A02 Y", template, "1")));
        assertEquals("A01 Revenue", dao.load(integrationId).get(0).getSheetName());
    }

    @Test
    void unmappedRowIsNotActivated() {
        dao.saveMapping(integrationId, rows("A01 Mapped", template("T8"), "0", "A02 Unmapped", null, "0"));
        List<Long> ids = dao.load(integrationId).stream().map(RpaIntegrationSheet::getId).collect(Collectors.toList());
        assertFalse(dao.updateEffectStatus(ids, RpaConstants.EffectStatus.EFFECTIVE));
        assertEquals(List.of("1", "0"), dao.load(integrationId).stream().map(RpaIntegrationSheet::getEffectStatus).collect(Collectors.toList()));
    }

    @Test
    void templateRefSqlSeesSchemesSavedByTheOrm() {
        DynamicObject used = template("T9");
        dao.saveMapping(integrationId, rows("A01 Used", used, "1", "A02 Free", template("T10"), "1"));
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rpa_scheme");
        scheme.set("rpaintegration", integrationId);
        scheme.getDynamicObjectCollection("entrytemplate").addNew().set("template", used);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        List<RpaIntegrationSheet> sheets = dao.load(integrationId);
        assertTrue(dao.queryTemplateRef(integrationId, List.of(sheets.get(0).getId(), sheets.get(1).getId())));
        assertFalse(dao.queryTemplateRef(integrationId, List.of(sheets.get(1).getId())));
    }

    @Test
    void entityRefNumberCheckExcludesTheRecordItself() {
        RpaEntityRefDao refs = RpaEntityRefDao.getInstance();
        RpaEntityRef ref = new RpaEntityRef();
        ref.setRpaInteId(integrationId);
        ref.setEntityId(501L);
        ref.setViewId(601L);
        ref.setCorpNumber("C1");
        ref.setReportType("A");
        refs.save(List.of(ref));
        long id = refs.load(501L, integrationId).getLong("id");
        assertTrue(refs.numberIsExists(null, "C1", "A", integrationId));
        assertFalse(refs.numberIsExists(id, "C1", "A", integrationId));
        assertFalse(refs.entityNumberIsExists(id, 501L, integrationId));
        assertEquals(601L, refs.loadEntityView(integrationId, List.of(501L)).get(501L));
    }
}
