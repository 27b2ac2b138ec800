/*
 * Manages bos_attachment rows whose fbilltype is eb_integration_regrpt and whose finterid
 * identifies the owning integration record. deleteAttachment removes the attachments of all given
 * ids. copyAttachment loads the old record's attachments and builds new rows that point at the new
 * id and reuse the file id, name, extension, size and panel. It then saves the new rows through
 * save in one transaction block.
 */
package kd.epm.eb.business.regularreport.dao;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调整集成附件Dao
 */
public class RegRptIntegrationAttachmentDao {

    private static final String ENTITY_NAME = "bos_attachment";
    private static final Log log = LogFactory.getLog(RegRptIntegrationAttachmentDao.class);

    /**
     * Holder class: the instance is created on the first getInstance call.
     */
    private static class InnerClass {
        private static final RegRptIntegrationAttachmentDao instance = new RegRptIntegrationAttachmentDao();
    }

    public static RegRptIntegrationAttachmentDao getInstance() {
        return RegRptIntegrationAttachmentDao.InnerClass.instance;
    }

    private RegRptIntegrationAttachmentDao() {

    }

    /**
     * 删除附件
     *
     * @param rpaIntegrationIds
     */
    public void deleteAttachment(List<Long> rpaIntegrationIds) {
        // Ids are turned into strings so that the finterid filter uses the same string form as
        // copyAttachment's lookup.
        List<String> ids = rpaIntegrationIds.stream().map(String::valueOf).collect(Collectors.toList());
        DeleteServiceHelper.delete(ENTITY_NAME,
                new QFilter[]{new QFilter("fbilltype", QCP.equals, "eb_integration_regrpt"),
                        new QFilter("finterid", QCP.in, ids)});
    }

    /**
     * 复制附件
     *
     * @param oldRpaIntegrationId 旧的上报调整集成id
     * @param newRpaIntegrationId 新的上报调整集成id
     */
    public void copyAttachment(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        String selectProperties = "fbilltype, fnumber, finterid, ffileid, fattachmentname, fextname, fattachmentsize, fbillstatus,fattachmentpanel";
        QFilter qf1 = new QFilter("fbilltype", QCP.equals, "eb_integration_regrpt");
        // Only attachments of the old record are loaded, matched by bill type and the old id as a
        // string.
        QFilter qf2 = new QFilter("finterid", QCP.equals, String.valueOf(oldRpaIntegrationId));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME,
                selectProperties, new QFilter[]{qf1, qf2});
        // Every copied row shares the current user as creator and modifier and one timestamp, and
        // its status is set to the fixed value "A" rather than copied.
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> attachList = Arrays.stream(dynamicObjects).map(dynamicObject -> {
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynObj.set("fbilltype", "eb_integration_regrpt");
            dynObj.set("fnumber", dynamicObject.get("fnumber"));
            dynObj.set("finterid", newRpaIntegrationId);
            // The file id is copied as is, so the new attachment row refers to the same stored
            // file id as the original.
            dynObj.set("ffileid", dynamicObject.get("ffileid"));
            dynObj.set("fattachmentname", dynamicObject.get("fattachmentname"));
            dynObj.set("fextname", dynamicObject.get("fextname"));
            dynObj.set("fattachmentsize", dynamicObject.get("fattachmentsize"));
            dynObj.set("fbillstatus", "A");
            dynObj.set("fcreatemen", currUserId);
            dynObj.set("fcreatetime", now);
            dynObj.set("fmodifymen", currUserId);
            dynObj.set("fmodifytime", now);
            dynObj.set("fattachmentpanel", dynamicObject.get("fattachmentpanel"));
            return dynObj;
        }).collect(Collectors.toList());
        save(attachList);
    }

    public void save(List<DynamicObject> dynObj) {
        // All rows are saved in one call inside a transaction block; any failure marks rollback
        // and is rethrown as KDBizException with only the message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(dynObj.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
