/*
 * Builds, reads and stores "eb_rpa_inte_float" records, which map float areas on a template to
 * smart-table Excel ranges and data files for one model and RPA integration. For regular reports,
 * load derives unsaved records from the integration's sheet mappings; otherwise it reads stored
 * records. save deletes, updates and inserts inside one transaction, and both write paths build
 * objects through packageDynamicObject. The class is a lazily created singleton.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaFloat;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RpaFloatDao {

    private static final Log log = LogFactory.getLog(RpaFloatDao.class);

    private static final String ENTITY_NAME = "eb_rpa_inte_float";

    private static class InnerClass {
        private static final RpaFloatDao instance = new RpaFloatDao();
    }

    public static RpaFloatDao getInstance() {
        return InnerClass.instance;
    }

    private RpaFloatDao() {
    }

    /**
     * 查询
     */
    public DynamicObject[] load(long modelId, long rpaInteId, boolean isregularreport) {

        if (isregularreport) {
            DynamicObjectCollection sheetMappings = RpaIntegrationSheetDao.getInstance().query(rpaInteId, null);

            if (CollectionUtils.isEmpty(sheetMappings)) {
                return new DynamicObject[0];
            }
            List<DynamicObject> floatList = new ArrayList<>(sheetMappings.size());

            for (DynamicObject rpaIntegrationSheet : sheetMappings) {
                // A sheet row without a jqrange produces no records.
                if (StringUtils.isNotEmpty(rpaIntegrationSheet.getString("jqrange"))) {
                    String[] floatmappings = rpaIntegrationSheet.getString("floatmapping") == null ? null : rpaIntegrationSheet.getString("floatmapping").split(";");
                    String[] jqranges = rpaIntegrationSheet.getString("jqrange") == null ? new String[0] : rpaIntegrationSheet.getString("jqrange").split(";");
                    String[] jqdbffiles = rpaIntegrationSheet.getString("jqdbffile") == null ? null : rpaIntegrationSheet.getString("jqdbffile").split(";");
                    for (int i = 0; i < jqranges.length; i++) {

                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                        floatList.add(dynamicObject);

                        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());

                        dynamicObject.set("model", modelId);
                        dynamicObject.set("rpainte", rpaInteId);
                        //模板
                        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
                        template.set("id", rpaIntegrationSheet.getLong("template.id"));
                        template.set("number", rpaIntegrationSheet.getString("template.number"));
                        template.set("name", rpaIntegrationSheet.getString("template.name"));
                        dynamicObject.set("template", template);
                        //智表编码
                        dynamicObject.set("jqnumber", rpaIntegrationSheet.getString("number"));
                        //智表上的Excel区域
                        dynamicObject.set("jqrange", jqranges[i]);
                        //模板上的浮动区域
                        if (floatmappings != null && floatmappings.length > i) {
                            dynamicObject.set("range", floatmappings[i]);
                        }
                        //智表的Excel区域对应的文件
                        if (jqdbffiles != null && jqdbffiles.length > i) {
                            dynamicObject.set("jqdbfname", jqdbffiles[i]);
                            dynamicObject.set("jqdbffile", jqdbffiles[i] + ".DBF");
                        }

                    }

                }
            }

            return floatList.isEmpty() ? new DynamicObject[0] : floatList.toArray(new DynamicObject[floatList.size()]);


        } else {
            // The stored path filters by model and integration and orders the results by id.
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("rpainte", "=", rpaInteId);
            String selectFields = "id, model, rpainte, template, range, jqnumber, jqrange, jqdbfname, jqdbffile, creater, createdate, modifier, modifydate";
            return BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, new QFilter[]{qFilter}, "id");

        }
    }


    /**
     * updateList is treated as the complete set of records to keep. Stored records with the first
     * item's model and integration whose ids are absent from updateList are deleted, and then the
     * rest are updated. With an empty updateList no deletion happens, even if insertList has
     * items. Insert items get fresh ids written onto the caller's objects, and the creater is set
     * to the current user. Any failure rolls back, is logged and is rethrown.
     */
    public void save(List<RpaFloat> insertList, List<RpaFloat> updateList) {
        try (TXHandle tx = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(updateList)) {
                    RpaFloat rpaFloat = updateList.get(0);

                    QFilter qFilter = new QFilter("model", "=", rpaFloat.getModel());
                    qFilter.and("rpainte", "=", rpaFloat.getRpaInteId());
                    // The delete runs before the update, within the same transaction, so a failure
                    // in either step undoes both.
                    qFilter.and("id", "not in", updateList.stream().map(RpaFloat::getId).collect(Collectors.toList()));
                    DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
                    DynamicObject[] objects = updateList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);

                    SaveServiceHelper.update(objects);
                }

                if (CollectionUtils.isNotEmpty(insertList)) {
                    // One id is generated per insert item, so the loop assigns an id to every
                    // item.
                    long[] idList = GlobalIdUtil.genGlobalLongIds(insertList.size());

                    for (int i = 0; i < idList.length; i++) {
                        insertList.get(i).setId(idList[i]);
                    }

                    DynamicObject[] insertObjects = insertList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
                    long currUserId = RequestContext.get().getCurrUserId();
                    Arrays.stream(insertObjects).forEach(dyObj -> {
                        dyObj.set("creater", currUserId);
                    });
                    SaveServiceHelper.save(insertObjects);

                }
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());

            }
        }


    }

    /**
     * Always builds a new object carrying the record's own id, so update writes these fields over
     * the stored row. The creater and the date fields are not set here.
     */
    private DynamicObject packageDynamicObject(RpaFloat model) {


        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("id", model.getId());
        dynamicObject.set("model", model.getModel());
        dynamicObject.set("rpainte", model.getRpaInteId());
        dynamicObject.set("template", model.getTemplate());
        dynamicObject.set("range", model.getRange());
        dynamicObject.set("jqnumber", model.getJqNumber());
        dynamicObject.set("jqrange", model.getJqRange());
        dynamicObject.set("jqdbfname", model.getJqDbfName());
        dynamicObject.set("jqdbffile", model.getJqDbfFile());

        return dynamicObject;
    }
}
