package kd.epm.eb.business.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RpaXmlAndAttachmentTest {

    private static final String XML = "<r><report code=\"R1\" description=\"D\"><basetable code=\"T1\">"
            + "<f index=\"0\" code=\"a\" name=\"A\"/><f index=\"1\" code=\"b\" name=\"B\"/></basetable></report>"
            + "<unitcat code=\"U1\" description=\"Units\"><f index=\"3\" code=\"u\" name=\"U\"/></unitcat></r>";

    @TempDir
    static Path files;

    @BeforeAll
    static void folder() throws Exception {
        System.setProperty("kd.fileservice.root", files.toString());
        Files.writeString(files.resolve("r.xml"), XML);
        Files.writeString(files.resolve("bad.xml"), "<r><report");
    }

    /** An integration of the given data source with attachments {extension, file id}. */
    private static long integration(String datasource, String billType, String... attachments) {
        DynamicObject integration = BusinessDataServiceHelper.newDynamicObject("eb_rpa_integration");
        integration.set("datasource", datasource);
        SaveServiceHelper.save(new DynamicObject[]{integration});
        for (int i = 0; i < attachments.length; i += 2) {
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            attachment.set("fbilltype", billType);
            attachment.set("finterid", integration.getString("id"));
            attachment.set("fextname", attachments[i]);
            attachment.set("ffileid", attachments[i + 1]);
            SaveServiceHelper.save(new DynamicObject[]{attachment});
        }
        return integration.getLong("id");
    }

    @Test
    void parsesReportsTablesAndFields() {
        long id = integration("rpa", "eb_rpa_integration", "xml", "/r.xml");
        Map<String, JQReport> reports = RpaXmlOperatorHelper.getReport(id);
        assertEquals(List.of("r1", "u1"), List.copyOf(reports.keySet()));
        assertEquals("D", reports.get("r1").getDesc());
        JQTable table = reports.get("r1").getTables().get("t1");
        assertEquals("basetable", table.getName());
        assertEquals(List.of("a"), table.getFields());
        assertEquals(Map.of("a", "A"), table.getFieldNames());
        assertEquals(List.of("u"), reports.get("u1").getTables().get("u1").getFields());
    }

    @Test
    void badOrMissingXmlAsksForANewUpload() {
        long bad = integration("rpa", "eb_rpa_integration", "xml", "/bad.xml");
        assertTrue(assertThrows(KDBizException.class, () -> RpaXmlOperatorHelper.getDocument(bad)).getMessage().startsWith("xml文件存在错误"));
        long none = integration("rpa", "eb_rpa_integration", "xlsx", "/a.xlsx");
        assertTrue(assertThrows(KDBizException.class, () -> RpaXmlOperatorHelper.getDocument(none)).getMessage().startsWith("方案无xml附件"));
    }

    @Test
    void createXmlWritesDataFileNames() {
        long id = integration("rpa", "eb_rpa_integration", "xml", "/r.xml");
        String xml = RpaXmlOperatorHelper.createXML(id, Map.of("T1", Pair.of("f1", new StringBuilder())));
        assertTrue(xml.contains("<basetable code=\"T1\" datafile=\"f1.csv\">"));
        assertFalse(xml.contains("u1.csv"));
    }

    @Test
    void regularReportIntegrationFindsItsFilesUnderItsOwnBillType() {
        long id = integration("regularreport", "eb_integration_regrpt", "XLSX", "/x/a.xlsx", "xml", "/r.xml");
        assertEquals(Pair.of(RpaConstants.FileType.XLSX, "/x/a.xlsx"), RpaIntegrationAttachmentDao.getInstance().getExcelFileUrl(id));
        assertEquals("r1", RpaXmlOperatorHelper.getReportElement(id).keySet().iterator().next());
        assertThrows(KDBizException.class, () -> RpaIntegrationAttachmentDao.getInstance().getExcelFileUrl(integration("rpa", "eb_rpa_integration")));
    }

    @Test
    void copiesChecksAndDeletesAttachments() {
        RpaIntegrationAttachmentDao dao = RpaIntegrationAttachmentDao.getInstance();
        long from = integration("rpa", "eb_rpa_integration", "xml", "/r.xml");
        long to = integration("rpa", "eb_rpa_integration");
        dao.copyAttachment(from, to);
        assertTrue(dao.checkAttachmentExisted(to));
        DynamicObject copy = QueryServiceHelper.queryOne("bos_attachment", "ffileid, fbillstatus, fcreatemen",
                new QFilter[]{new QFilter("finterid", "=", String.valueOf(to))});
        assertEquals("/r.xml", copy.getString("ffileid"));
        assertEquals("A", copy.getString("fbillstatus"));
        assertEquals(1L, copy.getLong("fcreatemen"));
        dao.deleteAttachment(List.of(to));
        assertFalse(dao.checkAttachmentExisted(to));
        assertTrue(dao.checkAttachmentExisted(from));
    }
}
