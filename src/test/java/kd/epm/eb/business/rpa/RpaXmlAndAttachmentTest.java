/*
 * Tests the RPA XML helper and the attachment DAO against files written to a temporary folder,
 * which is set as the file-service root. Attachment rows hold file ids such as "/r.xml" that
 * resolve under that root. Integrations are stored rows, and their attachments are found by bill
 * type and id.
 */
package kd.epm.eb.business.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import kd.bos.exception.KDBizException;
import kd.epm.eb.Rows;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RpaXmlAndAttachmentTest {

    /**
     * A static temporary directory is created once for the class, before the BeforeAll method
     * runs.
     */
    @TempDir
    static Path files;

    @BeforeAll
    static void folder() throws Exception {
        // Lets file ids resolve inside the temporary folder. The property is cleared after all
        // tests so it does not reach other test classes.
        System.setProperty("kd.fileservice.root", files.toString());
        // r.xml holds report R1, with table T1 declaring fields a and b, and a unit category U1
        // with field u. bad.xml is cut off mid-tag so that parsing fails.
        Files.writeString(files.resolve("r.xml"), "<r><report code=\"R1\" description=\"D\"><basetable code=\"T1\">"
                + "<f index=\"0\" code=\"a\" name=\"A\"/><f index=\"1\" code=\"b\" name=\"B\"/></basetable></report>"
                + "<unitcat code=\"U1\" description=\"Units\"><f index=\"3\" code=\"u\" name=\"U\"/></unitcat></r>");
        Files.writeString(files.resolve("bad.xml"), "<r><report");
    }

    @AfterAll
    static void clearFolder() {
        System.clearProperty("kd.fileservice.root");
    }

    /** An integration of the given data source with attachments {extension, file id} under the bill type. */
    private static long integration(String datasource, String billType, String... attachments) {
        long id = Rows.save("eb_rpa_integration", "datasource", datasource).getLong("id");
        // The attachment arguments come in pairs of extension and file id.
        for (int i = 0; i < attachments.length; i += 2) {
            Rows.save("bos_attachment", "fbilltype", billType, "finterid", String.valueOf(id), "fextname", attachments[i], "ffileid", attachments[i + 1]);
        }
        return id;
    }

    @Test
    void parsesReportsTablesAndFields() {
        Map<String, JQReport> reports = RpaXmlOperatorHelper.getReport(integration("rpa", "eb_rpa_integration", "xml", "/r.xml"));
        // Codes come back in lower case. The unit category becomes report u1, holding a table that
        // is also keyed u1.
        assertEquals(List.of("r1", "u1"), List.copyOf(reports.keySet()));
        JQTable table = reports.get("r1").getTables().get("t1");
        assertEquals(List.of("a"), table.getFields());
        assertEquals(Map.of("a", "A"), table.getFieldNames());
        assertEquals(List.of("u"), reports.get("u1").getTables().get("u1").getFields());
    }

    @Test
    void badOrMissingXmlAsksForANewUpload() {
        long bad = integration("rpa", "eb_rpa_integration", "xml", "/bad.xml");
        // A malformed file and an integration without an XML attachment fail with different
        // messages.
        assertTrue(assertThrows(KDBizException.class, () -> RpaXmlOperatorHelper.getDocument(bad)).getMessage().startsWith("xml文件存在错误"));
        long none = integration("rpa", "eb_rpa_integration", "xlsx", "/a.xlsx");
        assertTrue(assertThrows(KDBizException.class, () -> RpaXmlOperatorHelper.getDocument(none)).getMessage().startsWith("方案无xml附件"));
    }

    @Test
    void createXmlWritesDataFileNames() {
        long id = integration("rpa", "eb_rpa_integration", "xml", "/r.xml");
        String xml = RpaXmlOperatorHelper.createXML(id, Map.of("T1", Pair.of("f1", new StringBuilder())));
        // The data file name is the pair's first value with ".csv" added, written onto the
        // matching table element.
        assertTrue(xml.contains("<basetable code=\"T1\" datafile=\"f1.csv\">"));
    }

    @Test
    void regularReportIntegrationFindsItsFilesUnderItsOwnBillType() {
        // A regularreport integration keeps its files under its own bill type. The upper-case
        // extension "XLSX" still maps to FileType.XLSX.
        long id = integration("regularreport", "eb_integration_regrpt", "XLSX", "/x/a.xlsx", "xml", "/r.xml");
        assertEquals(Pair.of(RpaConstants.FileType.XLSX, "/x/a.xlsx"), RpaIntegrationAttachmentDao.getInstance().getExcelFileUrl(id));
        assertTrue(RpaXmlOperatorHelper.getReportElement(id).containsKey("r1"));
    }

    @Test
    void copiesChecksAndDeletesAttachments() {
        RpaIntegrationAttachmentDao dao = RpaIntegrationAttachmentDao.getInstance();
        long from = integration("rpa", "eb_rpa_integration", "xml", "/r.xml");
        long to = integration("rpa", "eb_rpa_integration");
        dao.copyAttachment(from, to);
        assertEquals("/r.xml", RpaIntegrationAttachmentDao.getInstance().getXmlFileUrl(to));
        // Deleting the target's attachments leaves the source's rows in place.
        dao.deleteAttachment(List.of(to));
        assertFalse(dao.checkAttachmentExisted(to));
        assertTrue(dao.checkAttachmentExisted(from));
    }
}
