/*
 * Loads an uploaded XML layout through the attachment file service and either turns it into
 * JQReport and JQTable models or rewrites it with data-file names. getDocument resolves the
 * integration id to a file URL, and initDocument fetches and parses that file. getReportElement
 * collects the root's "report" children and then its "unitcat" children, keyed by lowercased code,
 * and getReport walks those elements into models. createXML parses the file again, adds "datafile"
 * attributes taken from a csv map and returns the text. Every public call fetches and parses the
 * file anew, and no state is kept between calls.
 */
package kd.epm.eb.business.rpa;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;

import org.apache.commons.lang3.tuple.Pair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RpaXmlOperatorHelper {
    
    
    /**
     * Builds one JQReport per element from getReportElement, keyed by the lowercased code
     * attribute, in the same order. A "unitcat" element becomes a single table whose code is the
     * report code, and its direct children are the fields. For any other element, each child is a
     * table and that child's children are its fields. A missing code, description, index or name
     * attribute makes attribute(...) return null, so getValue throws.
     */
    public static Map<String, JQReport> getReport(Long rpaIntegrationId) {
        Map<String, JQReport> tableMap = new LinkedHashMap<>(30);
        Map<String, Element> reportElement = RpaXmlOperatorHelper.getReportElement(rpaIntegrationId);
        // The map key is not used here; the code is read again from the element and lowercased
        // with the default locale.
        reportElement.forEach((key, element) -> {
            String reportName = element.getName();
            
            String reportCode = element.attribute("code").getValue().toLowerCase();
            String reportDesc = element.attribute("description").getValue();
            JQReport jqReport = new JQReport(reportCode, reportName, reportDesc);
            tableMap.put(reportCode, jqReport);
            
            Iterator<Element> tableIte = element.elementIterator();
    
            if ("unitcat".equals(reportName)) {   // 单位表
                JQTable jqTable = new JQTable(reportCode, reportName);
                jqReport.getTables().put(reportCode, jqTable);
                while (tableIte.hasNext()) {
                    Element field = tableIte.next();
                    String index = field.attribute("index").getValue();
                    // The index is compared as text, so only the exact strings "1" and "2" are
                    // skipped; "01" would be kept as a field.
                    if ("1".equals(index) || "2".equals(index)) {// 跳过前2个下标
                        continue;
                    }
                    String fieldCode = field.attribute("code").getValue();
                    jqTable.getFields().add(fieldCode);
                    String fieldName = field.attribute("name").getValue();
                    jqTable.getFieldNames().put(fieldCode, fieldName);
                }
            } else {
                while (tableIte.hasNext()) {
                    Element table = tableIte.next();
                    String tableName = table.getName();
                    String tableCode = table.attribute("code").getValue().toLowerCase();
                    JQTable jqTable = new JQTable(tableCode, tableName);
                    jqReport.getTables().put(tableCode, jqTable);
                    Iterator<Element> fieldIte = table.elementIterator();
                    while (fieldIte.hasNext()) {
                        Element field = fieldIte.next();
                        String index = field.attribute("index").getValue();
                        // Same skip rule as the unitcat branch, applied to each table's field
                        // children.
                        if ("1".equals(index) || "2".equals(index)) {// 跳过前2个下标
                            continue;
                        }
                        String fieldCode = field.attribute("code").getValue();
                        jqTable.getFields().add(fieldCode);
                        String fieldName = field.attribute("name").getValue();
                        jqTable.getFieldNames().put(fieldCode, fieldName);
                    }
                }
            }
        });
        return tableMap;
    }
    
    
    /**
     * Report elements are added first and unitcat elements second. A unitcat whose lowercased code
     * equals a report's code replaces that entry's element but keeps its earlier position in the
     * LinkedHashMap. For example, report "A1" followed by unitcat "a1" leaves one entry "a1"
     * holding the unitcat. An element without a code attribute throws on toLowerCase.
     */
    public static Map<String, Element> getReportElement(Long rpaIntegrationId) {
        Document document = getDocument(rpaIntegrationId);
        Element root = document.getRootElement();
        Iterator<Element> reportIterator = root.elementIterator("report");
        Map<String, Element> result = new LinkedHashMap<>(16);
        while (reportIterator.hasNext()) {
            Element report = reportIterator.next();
            String num = report.attributeValue("code");
            result.put(num.toLowerCase(Locale.ENGLISH), report);
        }
        
        Iterator<Element> unitcatIterator = root.elementIterator("unitcat");
        while (unitcatIterator.hasNext()) {
            Element unitcat = unitcatIterator.next();
            String num = unitcat.attributeValue("code");
            result.put(num.toLowerCase(Locale.ENGLISH), unitcat);
        }
        return result;
    }
    
    /**
     * 获取XML document对象
     */
    public static Document getDocument(Long rpaIntegrationId) {
        String xmlFileUrl = RpaIntegrationAttachmentDao.getInstance().getXmlFileUrl(rpaIntegrationId);
        return initDocument(xmlFileUrl);
    }
    
    /**
     * The stream is closed by try-with-resources whether parsing succeeds or not. Any failure,
     * including a failed fetch, a rejected setFeature or malformed XML, is replaced by one
     * localized KDBizException, and the original cause is not attached.
     */
    private static Document initDocument(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream ins = fileService.getInputStream(url)) {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // The features are set before read so they take effect for this parse; parameter
            // entities and the external DTD are turned off along with general entities.
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(ins);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("xml文件存在错误，请重新上传。",
                    "RpaXmlOperatorHelper_1", "epm-eb-business", new Object[0]));
        }
    }
    
    /**
     * @param rpaIntegrationId xml主键
     * @param csvFileMap       key：模板 value  Left：csv表名  right：字段
     */
    public static String createXML(Long rpaIntegrationId, Map<String, Pair<String, StringBuilder>> csvFileMap) {
        Document document = getDocument(rpaIntegrationId);

        // 替换 basetable subtable
        Element root = document.getRootElement();
        Iterator<Element> reportIterator = root.elementIterator("report");

        while (reportIterator.hasNext()) {
            Element report = reportIterator.next();

            // element() returns only the first basetable child, so a second basetable in the same
            // report is left unchanged; every subtable child is visited below.
            Element baseTable = report.element("basetable");
            if (baseTable != null) {
                String tableCode = baseTable.attributeValue("code");
                if (csvFileMap.containsKey(tableCode)) {
                    baseTable.addAttribute("datafile", csvFileMap.get(tableCode).getLeft() +".csv");
                }
            }
            Iterator<Element> subTableIterator = report.elementIterator("subtable");
            while (subTableIterator.hasNext()) {
                Element subTable = subTableIterator.next();
                String tableCode = subTable.attributeValue("code");
                if (csvFileMap.containsKey(tableCode)) {
                    subTable.addAttribute("datafile", csvFileMap.get(tableCode).getLeft() +".csv");
                }
            }
        }
        // Unitcat elements sit directly under the root, not inside a report, so they are matched
        // in a separate pass.
        Iterator<Element> unitcatIterator = root.elementIterator("unitcat");
    
        while (unitcatIterator.hasNext()) {
            Element unitcat = unitcatIterator.next();
            String unitcatCode = unitcat.attributeValue("code");
        
            if (csvFileMap.containsKey(unitcatCode)) {
                unitcat.addAttribute("datafile", csvFileMap.get(unitcatCode).getLeft() + ".csv");
            }
        }
        // The modified tree is only serialised and returned; the stored attachment is not
        // rewritten.
        return document.asXML();
    }
    
    
}
