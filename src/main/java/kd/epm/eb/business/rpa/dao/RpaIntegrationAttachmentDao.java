/*
 * Handles rows in bos_attachment that belong to an RPA integration, matched by fbilltype and by
 * finterid holding the integration id as a string. It deletes, checks for, copies and saves these
 * rows, and locates a workbook or XML file among them. The two lookups call hasRegRpt first: when
 * the integration's datasource is regularreport, they search fbilltype eb_integration_regrpt
 * instead of eb_rpa_integration.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.CellMappingService;
import kd.epm.eb.business.rpa.RpaConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RpaIntegrationAttachmentDao {

	private static final String ENTITY_NAME = "bos_attachment";
	private static final Log log = LogFactory.getLog(RpaIntegrationAttachmentDao.class);

	/**
	 * Holder class: the single instance is created on the first getInstance call.
	 */
	private static class InnerClass {
    	private static final RpaIntegrationAttachmentDao instance = new RpaIntegrationAttachmentDao();
    }
	public static RpaIntegrationAttachmentDao getInstance() {
		return InnerClass.instance;
	}
	
	private RpaIntegrationAttachmentDao() {}

	/**
	 * Ids are turned into strings to match how finterid is filtered in this class. Attachments of
	 * every listed integration are deleted in one call.
	 */
	public void deleteAttachment(List<Long> rpaIntegrationIds) {
        List<String> ids = rpaIntegrationIds.stream().map(String::valueOf).collect(Collectors.toList());
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{
                new QFilter("fbilltype", "=", "eb_rpa_integration")
                , new QFilter("finterid", "in", ids)
        });
	}

	public boolean checkAttachmentExisted(Long rpaIntegrationId) {
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(rpaIntegrationId));
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
    }

    /**
     * Copies only rows with fbilltype eb_rpa_integration. Each new row keeps the source's ffileid,
     * so both rows refer to the same stored file. Number, name, extension, size and panel are also
     * kept; status is set to "A" and the audit fields are reset. With no source rows an empty list
     * is saved.
     */
    public void copyAttachment(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        String selectProperties = "fbilltype, fnumber, finterid, ffileid, fattachmentname, fextname, fattachmentsize, fbillstatus,fattachmentpanel";
        QFilter qf1 = new QFilter("fbilltype", "=", "eb_rpa_integration");
        QFilter qf2 = new QFilter("finterid", "=", String.valueOf(oldRpaIntegrationId));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, new QFilter[]{qf1, qf2});
        Long currUserId = RequestContext.get().getCurrUserId();
        // A single timestamp is taken, so every copied row gets the same create and modify time.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> attachList = Arrays.stream(dynamicObjects).map(dynamicObject -> {
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynObj.set("fbilltype", "eb_rpa_integration");
            dynObj.set("fnumber", dynamicObject.get("fnumber"));
            dynObj.set("finterid", newRpaIntegrationId); // 将之前的单据标识设置为指定编码
            dynObj.set("ffileid", dynamicObject.get("ffileid"));
            dynObj.set("fattachmentname", dynamicObject.get("fattachmentname"));
            dynObj.set("fextname", dynamicObject.get("fextname"));
            dynObj.set("fattachmentsize", dynamicObject.get("fattachmentsize"));
            dynObj.set("fbillstatus", "A");

            dynObj.set("fcreatemen", currUserId);
            dynObj.set("fcreatetime", now);
            dynObj.set("fmodifymen", currUserId);
            dynObj.set("fmodifytime", now);
            dynObj.set("fattachmentpanel",dynamicObject.get("fattachmentpanel"));
            return dynObj;
        }).collect(Collectors.toList());
        //保存数据对象
        save(attachList);
    }

	/**
	 * Saves the list in a transaction. On failure the transaction is marked for rollback and the
	 * error is rethrown as a KDBizException carrying only the message.
	 */
	public void save(List<DynamicObject> dynObj) {
        // 保存事物
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(dynObj.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

	/**
	 * Reads datasource from the cached integration row. A missing row or any exception, which is
	 * logged, gives false, so callers then search the eb_rpa_integration attachments.
	 */
	public boolean hasRegRpt(Long rpaIntegrationId) {
		try {
			DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_rpa_integration", "datasource", new QFilter("id", "=", rpaIntegrationId).toArray());
			if(dy==null) {
				return false;
			}
			return StringUtils.equals("regularreport",
					dy.getString("datasource"));
		} catch (Exception e) {
			log.error(String.format("kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao.hasRegRpt : %s", e));
		}
		return false;
	}
	
	/**
	 * 获取附件 excel类型和区域路径
	 */
    public Pair<RpaConstants.FileType, String> getExcelFileUrl(Long rpaIntegrationId){
        DynamicObjectCollection dynObj = QueryServiceHelper.query(ENTITY_NAME
        		, "fextname, fFileId"
        		, new QFilter[]{
        				new QFilter("fbilltype", "=", hasRegRpt(rpaIntegrationId) ? "eb_integration_regrpt" : "eb_rpa_integration")
        				, new QFilter("finterid", "=", String.valueOf(rpaIntegrationId))
        			}
        );

        // Takes the first attachment whose lower-cased extension ends with xls or xlsx, so "XLSX"
        // also matches. Which attachment wins depends on the order the query returns.
        Optional<DynamicObject> excelFile = dynObj.stream().filter(e ->
                e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xls")
                        || e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xlsx")).findFirst();
        if (excelFile.isPresent()) {
        	DynamicObject dynamicObject = excelFile.get();
            String fFileId = dynamicObject.getString("fFileId");
            String fileType = dynamicObject.getString("fextname").toLowerCase(Locale.ENGLISH);
			// The workbook type is derived from the lower-cased extension by
			// CellMappingService.getWorkbookType.
			RpaConstants.FileType workbookType = CellMappingService.getWorkbookType(fileType);
			// A file id that already ends with .xls or .xlsx, such as "a.XLSX", is returned
			// unchanged. Any other id is resolved through the attachment file service's
			// getRealPath.
			if(fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls")
					|| fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
				return Pair.of(workbookType, fFileId);
			}
            return Pair.of(workbookType, FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId));
        }else{
            // With no matching attachment, the caller gets a localized KDBizException instead of
            // null.
            throw new KDBizException(ResManager.loadKDString("方案无xls或xlsx附件，请上传附件后再进行操作。", "RpaIntegrationAttachmentDao_0",
                    "epm-eb-business"));
        }
    }

    /**
	 * 获取附件 xml路径
	 */
    public String getXmlFileUrl(Long rpaIntegrationId){
        DynamicObjectCollection dynObj = QueryServiceHelper.query(ENTITY_NAME
        		, "fextname, fFileId"
        		, new QFilter[]{
        				new QFilter("fbilltype", "=", hasRegRpt(rpaIntegrationId) ? "eb_integration_regrpt" : "eb_rpa_integration")
        				, new QFilter("finterid", "=", String.valueOf(rpaIntegrationId))
        			}
        );

        // Same search as getExcelFileUrl, but it picks the first attachment whose lower-cased
        // extension ends with xml.
        Optional<DynamicObject> xmlFile = dynObj.stream().filter(e ->
        		e.getString("fextname").toLowerCase(Locale.ENGLISH).endsWith("xml")).findFirst();
        if (xmlFile.isPresent()) {
        	DynamicObject dynamicObject = xmlFile.get();
            String fFileId = dynamicObject.getString("fFileId");
			// As with workbooks, an id ending with .xml is returned as is, and any other id goes
			// through getRealPath.
			if(fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
				return fFileId;
			}
            return FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
        }else{
            throw new KDBizException(ResManager.loadKDString("方案无xml附件，请上传附件后再进行操作。", "RpaIntegrationAttachmentDao_1",
                    "epm-eb-business"));
        }
    }
	
}
