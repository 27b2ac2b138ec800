/*
 * Keeps a template's stored multi-language cell texts in line with a map of cell to language
 * number to text. fullUpdate and update both go through batchSave, which loads every stored row of
 * the template once and groups the rows by cell and language. It then turns new non-blank texts
 * into inserts, changed texts into updates, and blank texts over stored rows into deletes. A full
 * update also deletes every stored cell that is missing from the map, while update first deletes
 * the cells in its delete set and leaves other unmentioned cells alone. copyMultiLang duplicates
 * rows from source templates onto target templates.
 */
package kd.epm.eb.business.template.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateMultiLangService {

    private static final Log log = LogFactory.getLog(TemplateMultiLangService.class);

    private static class InnerClass {
        private static final TemplateMultiLangService instance = new TemplateMultiLangService();
    }

    public static TemplateMultiLangService getInstance() {
        return TemplateMultiLangService.InnerClass.instance;
    }

    private TemplateMultiLangService() {
    }

    /**
     * 多语言
     */
    public boolean openMultiLang(Long modelId){
        // Reads the model-level boolean parameter BG092 through the parameter service.
        return ParamQueryServiceHelper.getBoolean(modelId,ParamEnum.BG092);
    }

    /**
     * Cells absent from multiLangList lose all their stored texts, so an empty map clears the
     * template; a null map does nothing.
     */
    public void fullUpdate(long modelId, long templateId, Map<String, Map<String, String>> multiLangList){
        batchSave(modelId, templateId, multiLangList, true);
    }
    /**
     * 多语言变更数据
     * key坐标 Map<String,String>语言、语言内容
     */
    public void update(long modelId, long templateId, Map<String, Map<String, String>> multiLangList, Set<String> delMultiLangSet) {
        if (CollectionUtils.isNotEmpty(delMultiLangSet)) {
            // This delete runs in its own call, not in the transaction batchSave opens, and before
            // the stored rows are read. A cell that is both deleted here and present in the map is
            // therefore found missing and inserted again.
            TemplateMultiLangDao.getInstance().deleteByCell(modelId, templateId, delMultiLangSet);
        }
        batchSave(modelId, templateId, multiLangList, false);
    }

    /**
     * 多语言变更数据
     * key坐标 Map<String,String>语言、语言内容
     */
    private void batchSave(long modelId, long templateId, Map<String, Map<String, String>> multiLangList, boolean needDelete) {
        // An empty map returns before anything is read, except in a full update, which then
        // deletes every stored text of the template.
        if (multiLangList == null || !needDelete && multiLangList.isEmpty()) {
            return;
        }
        List<DynamicObject> insertList = new ArrayList<>(multiLangList.size());
        List<DynamicObject> updateList = new ArrayList<>(multiLangList.size());
        Set<Long> deleteList = new HashSet<>(multiLangList.size());
        // 根据模板查询现有多语言数据
        DynamicObjectCollection dataList = TemplateMultiLangDao.getInstance().queryByLang(modelId, templateId, null);
        // 把现有多语言数据按照坐标汇总
        Map<String, Map<String, DynamicObject>> cellMap = dataList.stream().collect(Collectors.toMap(d -> d.getString("cell"), d -> {
            String lang = d.getString("langnumber");
            Map<String, DynamicObject> data = new HashMap<>(6);
            data.put(lang, d);
            return data;
        }, (oldData, newData) -> {
            oldData.putAll(newData);
            return oldData;
        }));
        // 更新时要删除不存在的数据，记录更新的坐标
        Set<String> updateCell = new HashSet<>(cellMap.size());
        // 按照坐标处理传入的多语言数据
        for (Map.Entry<String, Map<String, String>> entry : multiLangList.entrySet()) {
            String cell = entry.getKey();
            Map<String, String> multiLanData = entry.getValue();
            Map<String, DynamicObject> cellData = cellMap.get(cell);
            //如果现有数据里面没有这个坐标，则新增数据
            if (cellData == null) {
                for (Map.Entry<String, String> multiLanEntry : multiLanData.entrySet()) {
                    String lang = multiLanEntry.getKey();
                    String content = multiLanEntry.getValue();
                    // Blank texts for a cell that is not stored are dropped, so a cell whose texts
                    // are all blank adds nothing.
                    if (StringUtils.isBlank(content)) {
                        continue;
                    }
                    DynamicObject newDyObj = TemplateMultiLangDao.getInstance().packageDynamicObject(null, modelId, templateId, cell, lang, content);
                    insertList.add(newDyObj);
                }
                continue;
            }
            // 记录更新坐标
            updateCell.add(cell);
            // 存在此坐标数据，比对多语言数据
            for (Map.Entry<String, String> multiLanEntry : multiLanData.entrySet()) {
                String lang = multiLanEntry.getKey();
                String content = multiLanEntry.getValue();
                // 获取该坐标下现有指定语言的多语言数据
                DynamicObject dyObj = cellData.get(lang);
                if (dyObj == null) {
                    if (StringUtils.isBlank(content)) {
                        continue;
                    }
                    // 没有此语言多语言数据，而且也不为空，新增数据
                    DynamicObject newDyObj = TemplateMultiLangDao.getInstance().packageDynamicObject(null, modelId, templateId, cell, lang, content);
                    insertList.add(newDyObj);
                    continue;
                }
                // Blank text deletes a stored language, as blank text for a new one is not stored.
                if (StringUtils.isBlank(content)) {
                    // 数据为空，删除现有数据
                    deleteList.add(dyObj.getLong("id"));
                    continue;
                }
                // Unchanged text is skipped, so its modifier and date stay as they were. With
                // "Total" stored, an incoming "Total" does nothing, while "Sum" becomes an update.
                if (!content.equals(dyObj.getString("content"))) {
                    // 更新数据
                    DynamicObject updateDyObj = TemplateMultiLangDao.getInstance().packageDynamicObject(dyObj.getLong("id"), modelId, templateId, cell, lang, content);
                    updateList.add(updateDyObj);
                }

            }
        }
        // 全量更新才删除不更新数据的坐标下所有多语言数据，其他更新只更新有数据的坐标
        if (needDelete) {
            // With cells A1 and B2 stored and only A1 in the map, the ids of every B2 row are
            // added for deletion.
            cellMap.forEach((cell, map) -> {
                if (!updateCell.contains(cell)) {
                    deleteList.addAll(map.values().stream().map(d -> d.getLong("id")).collect(Collectors.toSet()));
                }
            });
        }
        // All three lists go to the DAO together; when they are all empty, nothing is written.
        TemplateMultiLangDao.getInstance().batchSave(insertList, updateList, deleteList);
    }

    /**
     * 多语言相关模板复制
     */
    public void copyMultiLang(long modelId, Map<Long,Long> sourceToTargetId) {
        // Returns when IDUtils treats the model id as null or when there is no source-to-target
        // mapping.
        if (IDUtils.isNull(modelId) || MapUtils.isEmpty(sourceToTargetId)) {
            return ;
        }
        QFilter qFilter = new QFilter("modelid", QCP.equals, modelId);
        qFilter.and("templateid", QCP.in, sourceToTargetId.keySet());
        String selectFields = "id, modelid, templateid, cell, langnumber, content";
        // Rows are loaded as entity objects rather than queried, so model and template are read
        // below through their .id sub-fields.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_template_multilan", selectFields, new QFilter[]{qFilter});
        if (dynamicObjects == null||dynamicObjects.length == 0) {
            return ;
        }
        List<DynamicObject> toSaveObjs = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each copy is a new object with only these five fields set. It keeps the source model
            // and takes the target template mapped from its source template id.
            DynamicObject copyObj = BusinessDataServiceHelper.newDynamicObject("eb_template_multilan");
            copyObj.set("modelid", dynamicObject.getLong("modelid.id"));
            copyObj.set("templateid", sourceToTargetId.get(dynamicObject.getLong("templateid.id")));
            copyObj.set("cell", dynamicObject.getString("cell"));
            copyObj.set("langnumber", dynamicObject.getString("langnumber"));
            copyObj.set("content", dynamicObject.getString("content"));
            toSaveObjs.add(copyObj);
        }
        // All copies are saved in one call.
        SaveServiceHelper.save(toSaveObjs.toArray(new DynamicObject[0]));
    }

}
