/*
 * Reads, deletes and writes rows of the template multi-language entity. Each row holds the text
 * for one cell of one template in one language under a model. Queries filter by model and
 * template, and optionally by language or cell. Deletes filter by a list of templates or a set of
 * cells, and return the count the platform reports. batchSave applies insert, update and delete
 * lists inside one transaction, and packageDynamicObject builds the row objects that those lists
 * carry. One shared instance is handed out by getInstance.
 */
package kd.epm.eb.business.template.lang;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateMultiLangDao {

    private static final Log log = LogFactory.getLog(TemplateMultiLangDao.class);

    private static final String ENTITY_NAME = "eb_template_multilan";

    /**
     * The holder class is loaded only on the first getInstance call, so the single instance is
     * created lazily and once, with thread safety coming from JVM class initialisation.
     */
    private static class InnerClass {
        private static final TemplateMultiLangDao instance = new TemplateMultiLangDao();
    }

    public static TemplateMultiLangDao getInstance() {
        return InnerClass.instance;
    }

    private TemplateMultiLangDao() {
    }

    /**
     * Both query methods use this column list, so the rows they return carry only these fields.
     */
    private final String selectFields = "id, modelid, templateid, cell, langnumber, content";

    public DynamicObjectCollection queryByLang(long modelId, long templateId, String langNumber) {
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("templateid", QCP.equals, templateId);
        // A null or blank language drops the language condition, so the query returns every
        // language of the template; the service uses this by passing null.
        if (StringUtils.isNotBlank(langNumber)) {
            qFilter.and("langnumber", QCP.equals, langNumber);
        }
        return QueryServiceHelper.query(ENTITY_NAME, this.selectFields, new QFilter[]{qFilter,});
    }

    public DynamicObjectCollection queryByCell(long modelId, long templateId, String cell) {
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("templateid", QCP.equals, templateId);
        qFilter.and("cell", QCP.equals, cell);
        return QueryServiceHelper.query(ENTITY_NAME, this.selectFields, new QFilter[]{qFilter,});
    }

    /**
     * Only model and template are checked, so this is true if any cell has stored text in any
     * language.
     */
    public boolean exists(long modelId, long templateId) {
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("templateid", QCP.equals, templateId);
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter,});
    }

    public int deleteByTemplate(long modelId, List<Long> templateIds) {
        // A null or empty list returns 0 without touching the database, which also avoids an IN
        // condition with no values.
        if (CollectionUtils.isEmpty(templateIds)) {
            return 0;
        }
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("templateid", QCP.in, templateIds);
        return DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter,});
    }

    public int deleteByCell(long modelId, long templateId, Set<String> cells) {
        if (CollectionUtils.isEmpty(cells)) {
            return 0;
        }
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("templateid", QCP.equals, templateId);
        qFilter.and("cell", QCP.in, cells);
        return DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter,});
    }

    /**
     * Each list may be null or empty, and is then skipped. The steps run in the order insert,
     * update, delete.
     */
    public void batchSave(List<DynamicObject> insertList, List<DynamicObject> updateList, Set<Long> deleteList) {
        try (TXHandle tx = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(insertList)) {
                    // New rows get ids drawn here in one batch, which overwrites any id set
                    // earlier. idList has insertList.size() entries, so index i lines up: three
                    // inserts take three ids in list order.
                    long[] idList = GlobalIdUtil.genGlobalLongIds(insertList.size());
                    for (int i = 0; i < idList.length; i++) {
                        insertList.get(i).set("id", idList[i]);
                    }
                    SaveServiceHelper.save(insertList.toArray(new DynamicObject[0]));
                }
                if (CollectionUtils.isNotEmpty(updateList)) {
                    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                }
                if (CollectionUtils.isNotEmpty(deleteList)) {
                    DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", QCP.in, deleteList)});
                }
            } catch (Throwable ex) {
                // Any Throwable marks the transaction for rollback so the steps already run are
                // undone with it, then is logged and rethrown as a business exception carrying
                // only the message.
                tx.markRollback();
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * The id is set only when IDUtils deems it non-null; the insert path passes null and leaves
     * the id to batchSave. Modifier and modify date are stamped on every build, so updates record
     * who made the change and when.
     */
    public DynamicObject packageDynamicObject(Long id, long modelId, long templateId, String cell, String langNumber, String content) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        if (IDUtils.isNotNull(id)) {
            dynamicObject.set("id", id);
        }
        dynamicObject.set("modelid", modelId);
        dynamicObject.set("templateid", templateId);
        dynamicObject.set("cell", cell);
        dynamicObject.set("langnumber", langNumber);
        dynamicObject.set("content", content);
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }

}
