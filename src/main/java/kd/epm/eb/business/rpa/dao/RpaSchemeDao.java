/*
 * Persists RPA scheme records of the entity "eb_rpa_scheme": loading them as raw objects or as
 * RpaScheme models, existence and ownership checks, status updates, deletion, building an unsaved
 * scheme from a task, and copying an existing scheme. The copy path runs through transToModel,
 * getCopyName, packageDynamicObject and packageObjects, then writes the header through the save
 * service and the template and organization entry rows through batched SQL in one transaction.
 * transToModel and packageDynamicObject are the two directions of the mapping between the stored
 * object and RpaScheme. One shared instance is reached through getInstance.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.regularreport.dao.EbRegRptIntegrationDao;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

public class RpaSchemeDao {
    private final static Log log = LogFactory.getLog(RpaSchemeDao.class);
    private static final String ENTITY_NAME = "eb_rpa_scheme";
    /**
     * Length cap for generated copy names and numbers; getCopyName truncates the original so the
     * suffixed result never exceeds it.
     */
    private static final int MAX_NUMBER_COUNT = 50;

    /**
     * Holder idiom: the JVM creates the instance once, lazily and thread-safely, when getInstance
     * first touches this class.
     */
    private static class InnerClass {
        private static final RpaSchemeDao instance = new RpaSchemeDao();
    }

    public static RpaSchemeDao getInstance() {
        return InnerClass.instance;
    }

    private RpaSchemeDao() {
    }

    /**
     * Reads through the platform cache rather than querying the database directly.
     */
    public DynamicObject loadToDyObj(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_NAME);
    }

    /**
     * Returns null when no record has the id; otherwise flattens it through transToModel.
     */
    public RpaScheme loadToModel(Long id) {
        DynamicObject dyObj = BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_NAME);
        if (dyObj == null) {
            return null;
        }
        return transToModel(dyObj);
    }

    /**
     * Returns only id and name columns, suited to pick lists rather than full editing.
     */
    public DynamicObjectCollection loadByModel(Long modelId){
        QFilter qFilter = new QFilter("model","=",modelId);
        return QueryServiceHelper.query(ENTITY_NAME,"id,name",new QFilter[]{qFilter});
    }

    /**
     * Number uniqueness is checked within one model only, so the same number may exist under
     * different models.
     */
    public boolean existsNumber(long modelId, String number) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", number);
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * Compares the creater column of each matched row with the user; because allMatch is true on
     * an empty stream, ids that match no rows also yield true.
     */
    public boolean checkDataBelongToCurrentUser(List<Long> ids, Long currentUserId) {
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_NAME, "creater", new QFilter[]{qFilter});
        return data.stream().allMatch(p -> currentUserId.equals(p.getLong("creater")));
    }

    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * With a null status any referencing scheme counts; otherwise only schemes in that status,
     * e.g. only enabled ones.
     */
    public boolean checkRpaIntegrationByRef(List<Long> rpaIntegrationIds, RpaConstants.Status status) {
        // 校验是否被其他业务引用
        QFilter qFilter = new QFilter("rpaintegration", "in", rpaIntegrationIds);
        if (status != null) {
            qFilter.and("status", "=", status.getValue());
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * Collects the organization ids of all passed rows but takes the integration id from the first
     * row only, so every row is assumed to share one integration.
     */
    public boolean checkEntityByRpaSchemeRef(DynamicObject[] dys) {
        //校验组织是否被RPA方案引用
        List<Long> entityIds = Arrays.stream(dys).map(dy -> dy.getLong("entity.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("entryentity.entity_id", "in", entityIds);
        qFilter.and(new QFilter("rpaintegration", "=", dys[0].getLong("rpainte.id")));
        return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
    }

    /**
     * Loads only the four fields it changes, stamps the current user and time on each, and saves
     * all of them in a single call.
     */
    public void updateStatus(RpaConstants.Status status, List<Long> pkIds) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] objs = BusinessDataServiceHelper
                .load(ENTITY_NAME, "id,status,modifier,modifytime", new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifytime", now);
        }
        SaveServiceHelper.save(objs);
    }

    public void deleteById(List<Long> ids) {

        // TX.required joins an outer transaction or opens one; any failure marks it for rollback
        // and is rethrown as a business exception carrying only the message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id","in",ids)});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Builds, but does not save, a scheme from a task and a period; the task's scheme.id is used
     * both as the linked integration and as the source of the organization rows.
     */
    public DynamicObject createRpaSchemeDy(DynamicObject task,DynamicObject period){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // Organization entries come from the RpaEntityRefDao rows of that integration, not from
        // the task itself.
        DynamicObject  scheme = EbRegRptIntegrationDao.getInstance().loadSingle(task.getLong("scheme.id"));
        DynamicObject[]  dynamicObjects = RpaEntityRefDao.getInstance().loadData(task.getLong("scheme.id"));
        DynamicObjectCollection reportentry = dy.getDynamicObjectCollection("entryentity");
        for(DynamicObject dynamicObject:dynamicObjects){
            DynamicObject entity = reportentry.addNew();
            entity.set("entity",dynamicObject.getDynamicObject("entity"));
        }
        // File name is taken from the integration's cache file name, while data type, version,
        // export path and model come from the task.
        dy.set("filename",scheme.getString("cachefilename"));
        dy.set("period",period);
        dy.set("datatype",task.getDynamicObject("datatype"));
        dy.set("version",task.getDynamicObject("version"));
        dy.set("exportpath",task.getString("exportpath"));
        dy.set("model",task.getDynamicObject("model"));
        DynamicObjectCollection templates  = task.getDynamicObjectCollection("reportentry");
        DynamicObjectCollection templateEntry = dy.getDynamicObjectCollection("entrytemplate");
        // Each task report row contributes its basedatafield as one template entry.
        for(DynamicObject dynamicObject:templates){
            DynamicObject tem = templateEntry.addNew();
            tem.set("template",dynamicObject.getDynamicObject("basedatafield"));
        }
        dy.set("rpaintegration",scheme);
        dy.set("createini",scheme.getBoolean("createinifile"));
        dy.set("filetype",scheme.getString("filetype"));
        return  dy;
    }

    /**
     * Copies a scheme into a new disabled one with a unique name and number, keeping its template
     * and organization entries.
     */
    public void copyRpaScheme(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);

        // Entry collections are captured here because the model only holds them as joined number
        // strings, so they must be copied separately.
        DynamicObjectCollection templateList = (DynamicObjectCollection) dynamicObject.get("entrytemplate");
        DynamicObjectCollection entityList = (DynamicObjectCollection) dynamicObject.get("entryentity");

        RpaScheme oldModel = this.transToModel(dynamicObject);
        RpaScheme newModel = new RpaScheme();
        try {
            // Shallow bean copy of every model property; the fields that must differ are
            // overwritten below.
            BeanUtils.copyProperties(newModel, oldModel);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        Set<String> numberSet = new HashSet<>(16);
        Set<String> nameSet = new HashSet<>(16);
        // The filter text is cut to 44 characters (50 minus 6) before the fuzzy match that gathers
        // existing names and numbers to avoid.
        String filterNumber = oldModel.getNumber().length() > (MAX_NUMBER_COUNT - 6) ?
                oldModel.getNumber().substring(0, MAX_NUMBER_COUNT - 6) : oldModel.getNumber();
        QFilter qfilter = new QFilter("number", "ftlike", filterNumber);
        try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_NAME, "name, number",
                new QFilter[]{qfilter}, null)) {

            while (allData.hasNext()) {
                Row row = allData.next();
                numberSet.add(row.getString("number"));
                nameSet.add(row.getString("name"));
            }
        }

        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();

        // Id 0 is meant to make packageDynamicObject create a fresh object with a new global id
        // instead of loading the source record.
        newModel.setId(0L);
        newModel.setName(this.getCopyName(oldModel.getName(), nameSet));
        newModel.setNumber(this.getCopyName(oldModel.getNumber(), numberSet));
        // Copies start disabled and without robot or process, so they must be configured before
        // use.
        newModel.setStatus(RpaConstants.Status.DISABLE.getValue());
        newModel.setCreater(requestContext.getCurrUserId());
        newModel.setCreateTime(now);
        newModel.setModifier(requestContext.getCurrUserId());
        newModel.setModifyTime(now);
        newModel.setRpaRobot(null);
        newModel.setRpaProcess(null);

        DynamicObject newDynObj = this.packageDynamicObject(newModel);
        // The new header id becomes fid of every inserted entry row, linking them to the copy.
        Long newRpaSchemeId = newDynObj.getLong("id");
        String templateSql = "insert into t_eb_rpa_scheme_template (fid, fentryid, fseq, ftemplate) VALUES(?,?,?,?)";
        String entitySql = "insert into t_eb_rpa_scheme_entity (fid, fentryid, fseq, fentity) VALUES(?,?,?,?)";
        List<Object[]> templateObject = packageObjects(templateList, newRpaSchemeId,"template");
        List<Object[]> entityObject = packageObjects(entityList, newRpaSchemeId,"entity");

        // Header save and both batch inserts share one transaction, so a failed entry insert also
        // rolls back the header.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{newDynObj});
                // Empty entry lists skip the batch call entirely.
                if (CollectionUtils.isNotEmpty(templateObject)) {
                    DB.executeBatch(BgBaseConstant.epm, templateSql, templateObject);
                }
                if (CollectionUtils.isNotEmpty(entityObject)) {
                    DB.executeBatch(BgBaseConstant.epm, entitySql, entityObject);
                }
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Builds one parameter row per entry: the new parent id, a fresh entry id, the original seq
     * and the referenced id. For type "template" it reads template.id; any other type reads
     * entity.id. Ids are generated in a single batch sized to the collection.
     */
    private List<Object[]> packageObjects(DynamicObjectCollection data,  Long newRpaSchemeId,String type){
        List<Object[]> objs = new ArrayList<>(data.size());
        long[] id = GlobalIdUtil.genGlobalLongIds(data.size());
        for (int i = 0; i < data.size(); i++) {
            Object[] obj = new Object[4];
            obj[0] = newRpaSchemeId;
            obj[1] = id[i];
            obj[2] = data.get(i).getLong("seq");
            if(type.equals("template")){
                obj[3] = data.get(i).get("template.id");
            }else{
                obj[3] = data.get(i).get("entity.id");
            }
            objs.add(obj);
        }
        return objs;
    }

    // 生成不重复的副本名称：name + "copy" + 序号，超长时截断原名称
    private String getCopyName(String name, Set<String> nameSet) {
        String copyName = "";
        for (int i = 0; i < nameSet.size(); i++) {
            StringBuilder appendName = new StringBuilder("copy");
            StringBuilder preName = new StringBuilder(name);
            if (i > 0) {
                appendName.append(i);
            }
            // When name plus suffix exceeds 50, the name is cut to 50 minus the suffix length; a
            // 48-character name with "copy" becomes its first 46 characters plus "copy", 50 in
            // total.
            copyName =
                    name.length()
                            + appendName.length() > MAX_NUMBER_COUNT ? preName.substring(0, MAX_NUMBER_COUNT
                            - appendName.length()) + appendName :
                            preName.append(appendName).toString();

            if (!nameSet.contains(copyName)) {
                break;
            }
        }
        return copyName;
    }

    /**
     * Every base-data reference read here (integration, model, bizmodel, data type, version,
     * period, creater, modifier) must be set, since each is dereferenced without a null check.
     */
    private RpaScheme transToModel(DynamicObject dynamicObject) {
        RpaScheme model = new RpaScheme();
        model.setId(dynamicObject.getLong("id"));
        model.setRpaInteId(dynamicObject.getDynamicObject("rpaintegration").getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));
        model.setStatus(dynamicObject.getString("status"));
        model.setModelId(dynamicObject.getDynamicObject("model").getLong("id"));
        model.setBizModelId(dynamicObject.getDynamicObject("bizmodel").getLong("id"));
        model.setDataTypeId(dynamicObject.getDynamicObject("datatype").getLong("id"));
        model.setVersionId(dynamicObject.getDynamicObject("version").getLong("id"));
        model.setPeriodId(dynamicObject.getDynamicObject("period").getLong("id"));
        model.setDescription(dynamicObject.getString("description"));
        model.setRpaProcess(dynamicObject.getString("rpaprocess"));
        model.setRpaRobot(dynamicObject.getString("rparobot"));
        model.setExportPath(dynamicObject.getString("exportpath"));
        model.setInstallPath(dynamicObject.getString("installpath"));
        model.setFileName(dynamicObject.getString("filename"));
        model.setFileType(dynamicObject.getString("filetype"));
        model.setSheetName(dynamicObject.getString("sheetname"));
        model.setCreateIni(dynamicObject.getString("createini"));
        model.setCreater(dynamicObject.getDynamicObject("creater").getLong("id"));
        model.setCreateTime(dynamicObject.getDate("createtime"));
        model.setModifier(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifytime"));

        DynamicObjectCollection templateList = (DynamicObjectCollection) dynamicObject.get("entrytemplate");
        DynamicObjectCollection entityList = (DynamicObjectCollection) dynamicObject.get("entryentity");
        // Entries are flattened to comma-joined numbers, e.g. templates T1 and T2 become "T1,T2";
        // ids are not kept, which is why copyRpaScheme reads entries directly.
        List<String> templates = templateList.stream().
                map(p -> p.getString("template.number")).collect(Collectors.toList());
        List<String> entityS = entityList.stream().
                map(p -> p.getString("entity.number")).collect(Collectors.toList());
        model.setTemplate(String.join(",", templates));
        model.setEntity(String.join(",", entityS));
        return model;
    }

    /**
     * Turns a model into an object to save: an id for which IDUtils.isNull holds gets a new global
     * id, a new object and creator stamps; any other id reloads the stored record. The scalar and
     * reference fields below are set from the model in both cases, and entry rows are not touched.
     */
    private DynamicObject packageDynamicObject(RpaScheme model) {
        DynamicObject dynamicObject;
        Long id = model.getId();
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("creater", model.getCreater());
            dynamicObject.set("createtime", model.getCreateTime());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // The generated id is set explicitly so callers can read it before saving, as
        // copyRpaScheme does.
        dynamicObject.set("id", id);
        dynamicObject.set("rpaintegration", model.getRpaInteId());
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("status", model.getStatus());
        // References are assigned as plain ids taken from the model rather than as loaded objects.
        dynamicObject.set("model", model.getModelId());
        dynamicObject.set("bizmodel", model.getBizModelId());
        dynamicObject.set("description", model.getDescription());
        dynamicObject.set("datatype", model.getDataTypeId());
        dynamicObject.set("version", model.getVersionId());
        dynamicObject.set("period", model.getPeriodId());
        dynamicObject.set("rpaprocess", model.getRpaProcess());
        dynamicObject.set("rparobot", model.getRpaRobot());
        dynamicObject.set("exportpath", model.getExportPath());
        dynamicObject.set("installpath", model.getInstallPath());
        dynamicObject.set("createini", model.getCreateIni());
        dynamicObject.set("filename", model.getFileName());
        dynamicObject.set("filetype", model.getFileType());
        dynamicObject.set("sheetname", model.getSheetName());
        dynamicObject.set("modifier", model.getModifier());
        dynamicObject.set("modifytime", model.getModifyTime());
        return dynamicObject;
    }
}
