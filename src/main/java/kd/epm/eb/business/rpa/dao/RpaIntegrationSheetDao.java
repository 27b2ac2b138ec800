/*
 * Reads and writes the sheet-mapping records of an RPA integration (entity
 * eb_rpa_integration_sheet), where each record links a sheet name, split into number and name, to
 * a report template and carries a mapping status, an effect status and a position seqnum. Reads
 * return plain rows from QueryServiceHelper, or full objects from BusinessDataServiceHelper, some
 * of which transToModel turns into RpaIntegrationSheet models. Most writes run inside
 * TX.required(), mark the transaction for rollback on any exception and rethrow it as
 * KDBizException. Deleting or copying sheets also deletes or copies their cell records through
 * RpaIntegrationCellDao, and copy hands over an old-to-new sheet id map so the cells can point at
 * the new sheets.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no mutable state, so the one shared instance from getInstance serves every caller.
 */
public class RpaIntegrationSheetDao {

    private static final String ENTITY_NAME = "eb_rpa_integration_sheet";
    /**
     * Field list used by load and updateEffectStatus; transToModel reads these fields, so a
     * property added to the model must also be added here to be loaded.
     */
    private static final String selectProperties = "id, seqnum, rpainte, sheetname, sheetid, template, isfloat, mappingstatus, effectstatus, modifier, modifytime," +
            " name, number, enumfield, jqrange, jqdbffile, floatmapping";

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialisation creates it exactly once.
     */
    private static class InnerClass {
        private static final RpaIntegrationSheetDao instance = new RpaIntegrationSheetDao();
    }

    public static RpaIntegrationSheetDao getInstance() {
        return RpaIntegrationSheetDao.InnerClass.instance;
    }

    private RpaIntegrationSheetDao() {
    }

    /**
     * Returns only rows that are both mapped and effective, ordered by seqnum; a null templateIds
     * skips the template filter, so every template of the integration is included.
     */
    public DynamicObjectCollection query(Long rpaIntegrationId, Set<Long> templateIds) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("rpainte", QCP.equals, rpaIntegrationId))
                .add(new QFilter("mappingstatus", QCP.equals, RpaConstants.MappingStatus.MAPPING.getValue()))
                .add(new QFilter("effectstatus", QCP.equals, RpaConstants.EffectStatus.EFFECTIVE.getValue()));
        if (templateIds != null) {
            builder.add(new QFilter("template", QCP.in, templateIds));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME,
                "id,sheetname,template.id,template.name,template.number,isfloat, number,enumfield, jqrange, jqdbffile, floatmapping",
                builder.toArrays(),
                "seqnum");
        return collection;
    }

    /**
     * Selects only the template column, for every row of the integration whatever its status, in
     * ascending seqnum order.
     */
    public DynamicObjectCollection queryByIdAndAsc(Long rpaIntegrationId) {
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME,
                "template",
                new QFilter[]{new QFilter("rpainte", QCP.equals, rpaIntegrationId)},
                "seqnum asc");
        return collection;
    }

    /**
     * Loads full objects so reference fields such as rpainte.id, template.id and modifier.id can
     * be read by transToModel.
     */
    public List<RpaIntegrationSheet> load(Long rpaIntegrationId) {
        QFilter q1 = new QFilter("rpainte", QCP.equals, rpaIntegrationId);

        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties,
                new QFilter[]{q1});
        if (load.length == 0){
            return Collections.emptyList();
        }
        return Arrays.stream(load).map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * 加载单据
     */
    public DynamicObject loadSingle(Long id){
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_NAME);
    }

    /**
     * Returns plain rows with id and effectstatus, one per found id.
     */
    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, effectstatus";
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * Returns loaded objects rather than query rows, so a caller can change and save them.
     */
    public DynamicObject[] queryStatusByRpaIntegration(List<Long> rpaIntegrationIds) {
        String selectFields = "id, rpainte, effectstatus";
        QFilter qFilter = new QFilter("rpainte", QCP.in, rpaIntegrationIds);
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * True when the integration has at least one sheet row, whatever its mapping or effect status.
     */
    public boolean existedSheetMappingData(Long rpaIntegrationId){
        QFilter q1 = new QFilter("rpainte", QCP.equals, rpaIntegrationId);
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{q1});

    }
    /**
     * Filters on effect status only, so an effective row still counts here whatever its mapping
     * status.
     */
    public List<Long> getTemplateIds(Long integrationId) {
        QFilter qFilter = new QFilter("rpainte", QCP.equals, integrationId);
        QFilter qFilter1 = new QFilter("effectstatus", QCP.equals, RpaConstants.EffectStatus.EFFECTIVE.getValue());
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "template.id", new QFilter[]{qFilter, qFilter1});
        if(CollectionUtils.isNotEmpty(query)){
            return query.stream().map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * True when at least one listed sheet of the integration has its template used by a template
     * entry of a scheme bound to the same integration. The sheet ids are written into the SQL as a
     * literal list, e.g. [5, 7] becomes "(5,7)", while the integration id is bound as the
     * parameter.
     */
    public boolean queryTemplateRef(Long integrationId, List<Long> sheetIds){
        String sheet = sheetIds.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")"));
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select t.fentryid from t_eb_rpa_scheme s ")
                  .append("inner join t_eb_rpa_scheme_template t on s.fid = t.fid ")
                  .append("inner join t_eb_rpa_integration_sht h on s.frpaintegration = h.frpainteid ")
                  .append("where t.ftemplate = h.ftemplateid ")
                  .append("and h.fid in ").append(sheet)
                  .append(" and h.frpainteid = ? ");
        // The DataSet is closed by try-with-resources on both the true and the false return.
        try(DataSet rows = DB.queryDataSet("queryTemplateRef", DBRoute.of("epm"), sqlBuilder.toString(), new Object[]{integrationId})){
            if(rows.hasNext()){
                return true;
            }
        }
        return false;
    }

    /**
     *
     * 获取名字和映射的map
     */
    public Map<String, DynamicObject> getNameMapping(Long integrationId){
        // Rows come back in seqnum order and the LinkedHashMap keeps it; when two rows share a
        // sheet name, the later one replaces the earlier.
        DynamicObjectCollection mappings = QueryServiceHelper.query(ENTITY_NAME, "id,sheetname,template,mappingstatus,effectStatus", new QFilter[]{new QFilter("rpainte", QCP.equals, integrationId)}, "seqnum");
        if(mappings.size() > 0){
            HashMap<String, DynamicObject> nameMap = new LinkedHashMap<>(mappings.size());
            mappings.forEach(e -> {
                nameMap.put(e.getString("sheetname"), e);
            });
            return nameMap;
        }
        return Collections.emptyMap();
    }

    /**
     * 更新映射状态
     */
    public void updateMappingStatus(Long sheetId, RpaConstants.MappingStatus status){
        // Loads, changes and saves one record per call; the id must exist, since the loaded object
        // is used without a check.
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(sheetId, ENTITY_NAME);
        sheetMapping.set("mappingstatus", status.getValue());
        SaveServiceHelper.save(new DynamicObject[]{sheetMapping});
    }

    public void updateEnumFiled(Long sheetId, String enumFieldConfig){
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(sheetId, ENTITY_NAME);
        sheetMapping.set("enumfield", enumFieldConfig);
        SaveServiceHelper.save(new DynamicObject[]{sheetMapping});
    }

    /**
     * 更新批量更新生效状态
     * @param sheetIds sheetIds
     * @param status status
     */
    public boolean updateEffectStatus(List<Long> sheetIds, RpaConstants.EffectStatus status){
        // Turns false as soon as any sheet is skipped; the other sheets are still updated.
        boolean isAllSuccess = true;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", QCP.in, sheetIds);
        DynamicObject[] dos = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, qfBuilder.toArray());

        for (DynamicObject dy : dos){
            // Rows already in the target status are left as they are, modifier and time included,
            // though they still go through the save below.
            if (!status.getValue().equals(dy.getString("effectstatus"))){

                // A sheet with NO_MAPPING status cannot become effective; it keeps its status and
                // the method reports this by returning false.
                if (RpaConstants.EffectStatus.EFFECTIVE == status && RpaConstants.MappingStatus.NO_MAPPING.getValue().equals(dy.getString("mappingstatus"))){
                    isAllSuccess = false;
                }else {
                    dy.set("effectstatus", status.getValue());
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                    dy.set("modifytime", TimeServiceHelper.now());
                }
            }
        }
        // Saves every loaded object in one transaction through save.
        save(dos);
        return isAllSuccess;
    }

    /**
     * Replaces the integration's whole sheet list: it builds all new objects first, then deletes
     * the existing rows and saves the new ones in one transaction, so the list given becomes the
     * full stored set.
     */
    public void saveMapping(Long integrationId, DynamicObjectCollection mapping) {
        QFilter[] qFilters = {new QFilter("rpainte", QCP.equals, integrationId)};

        List<DynamicObject> saveInfos = new ArrayList<>(mapping.size());
        boolean exists = QueryServiceHelper.exists(ENTITY_NAME, qFilters);
        HashSet<Long> tmpIds = new HashSet<>(10);

        // Position in the collection gives the stored order: row i gets seqnum i+1, so the first
        // row gets 1.
        for (int i = 0; i < mapping.size(); i++) {
            DynamicObject row = mapping.get(i);
            DynamicObject sheetMapping = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            long id = row.getLong("id");
            // A positive id keeps the record's identity across the delete-and-save; rows without
            // one get creator and modifier stamps for the current user.
            if(id > 0L){
                sheetMapping.set("id", id);
            }else {
                sheetMapping.set("creator", RequestContext.get().getCurrUserId());
                sheetMapping.set("createtime", TimeServiceHelper.now());

                sheetMapping.set("modifier", RequestContext.get().getCurrUserId());
                sheetMapping.set("modifytime", TimeServiceHelper.now());
            }
            sheetMapping.set("seqnum", i+1);
            sheetMapping.set("rpainte", integrationId);
            String sheetName = row.getString("sheetname");
            // Splits on whitespace runs: "A01   Revenue" gives number "A01" and name "Revenue", a
            // single token leaves the name empty, and tokens after the second are dropped.
            String[] newSheetName = sheetName.split("\\s+");
            String number = newSheetName.length > 0 ? newSheetName[0] : "";
            String name = newSheetName.length > 1 ? newSheetName[1] : "";
            sheetMapping.set("sheetname", sheetName);
            sheetMapping.set("number", number);
            sheetMapping.set("name", name);
            if (row.get("template") != null){
                DynamicObject template = (DynamicObject) row.get("template");
                // A template may map to one sheet only; the check throws before any delete or
                // save, so stored data is left unchanged.
                if(tmpIds.contains(template.getLong("id"))){
                    throw new KDBizException(String.format(ResManager.loadKDString("一个报表模板只能映射一个表格，%s存在多次映射，请检查。", "RpaIntegrationSheetDao_1", "epm-eb-business"), template.getString("name")));
                }
                tmpIds.add(template.getLong("id"));
                sheetMapping.set("template", template);
                // Mapping status is copied only when the row has a template; otherwise the new
                // object keeps its default.
                sheetMapping.set("mappingstatus", row.getString("mappingstatus"));
            }
            sheetMapping.set("effectstatus", row.getString("effectstatus"));
            saveInfos.add(sheetMapping);
        }
        // If the delete or the save fails, the rollback keeps the old rows in place.
        try (TXHandle tx = TX.required()) {
            try {
                if (exists) {
                    DeleteServiceHelper.delete(ENTITY_NAME, qFilters);
                }
                SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
    /**
     * Cells are removed before their sheets, and both deletes share one transaction, so a failure
     * leaves both in place.
     */
    public void delete(List<Long> ids) {

        try (TXHandle tx = TX.required()) {
            try {
                RpaIntegrationCellDao.getInstance().deleteBySheetIds(ids);
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", QCP.in, ids)});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Any save failure rolls back and comes back as KDBizException carrying the original message.
     */
    public void save(DynamicObject[] newDyDynamicObjects) {

        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(newDyDynamicObjects);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
    /**
     * Removes the cells and then the sheets of the given integrations; no transaction is opened
     * here, so both deletes use the caller's transaction if there is one.
     */
    public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
        RpaIntegrationCellDao.getInstance().deleteByRpaIntegration(rpaIntegrationIds);
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("rpainte", QCP.in, rpaIntegrationIds)});
    }

    /**
     * Copies every sheet of the old integration to the new one with fresh ids and current modifier
     * stamps, then has the cell DAO copy the cells, using the old-to-new sheet id map.
     */
    public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId) {

        // Read once, so every copied row gets the same user and time.
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        List<RpaIntegrationSheet> load = load(oldRpaIntegrationId);
        // With no sheets to copy, no cells are copied either.
        if(CollectionUtils.isEmpty(load)){
            return;
        }

        Map<Long, Long> sheetMappingIds = new HashMap<>(load.size());
        DynamicObject[] newDyDynamicObjects = new DynamicObject[load.size()];
        // A lambda cannot change a local int, so the counter fills the array in list order.
        AtomicInteger row = new AtomicInteger(0);
        load.forEach(data -> {
            RpaIntegrationSheet newModel = new RpaIntegrationSheet();

            try {
                BeanUtils.copyProperties(newModel, data);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }

            // A null id makes packageDynamicObject create a new object with a freshly generated id
            // instead of loading the old record.
            newModel.setId(null);
            newModel.setRpaInteId(newRpaIntegrationId);

            newModel.setModifier(currUserId);
            newModel.setModifyTime(now);

            DynamicObject newDynamicObject = packageDynamicObject(newModel);
            // The new id already exists before saving because packageDynamicObject generates it,
            // so the map is complete before the cells are copied.
            sheetMappingIds.put(data.getId(), newDynamicObject.getLong("id"));
            int i = row.getAndIncrement();
            newDyDynamicObjects[i] = newDynamicObject;

        });
        SaveServiceHelper.save(newDyDynamicObjects);

        // Runs after the sheets are saved, so the new sheet ids in the map already exist.
        RpaIntegrationCellDao.getInstance().copy(oldRpaIntegrationId, newRpaIntegrationId, sheetMappingIds);
    }

    /**
     * @description 转换模型
     * @return {@link RpaIntegrationSheet }
     */
    private RpaIntegrationSheet transToModel(DynamicObject dynamicObject) {

        // Reference fields are read through their .id subfields, so the model holds ids rather
        // than referenced objects.
        RpaIntegrationSheet model = new RpaIntegrationSheet();
        model.setId(dynamicObject.getLong("id"));
        model.setSeqNum(dynamicObject.getInt("seqnum"));
        model.setRpaInteId(dynamicObject.getLong("rpainte.id"));

        model.setSheetName(dynamicObject.getString("sheetname"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));

        model.setTemplateId(dynamicObject.getLong("template.id"));
        model.setIsFloat(dynamicObject.getInt("isfloat"));

        model.setEffectStatus(dynamicObject.getString("effectstatus"));
        model.setMappingStatus(dynamicObject.getString("mappingstatus"));

        model.setModifier(dynamicObject.getLong("modifier.id"));
        model.setModifyTime(dynamicObject.getDate("modifytime"));

        model.setEnumField(dynamicObject.getString("enumfield"));
        model.setJqrange(dynamicObject.getString("jqrange"));
        model.setJqdbffile(dynamicObject.getString("jqdbffile"));
        model.setFloatmapping(dynamicObject.getString("floatmapping"));
        return model;
    }

    /**
     * @description 封装动态对象
     * @return {@link DynamicObject }
     */
    private DynamicObject packageDynamicObject(RpaIntegrationSheet model) {

        // A null id gives a new object with a generated global id; otherwise the stored record is
        // loaded and every field below is overwritten. Nothing is saved here.
        Long id = model.getId();
        DynamicObject dynamicObject;
        if(IDUtils.isNull(id)){
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        }else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("id", id);
        dynamicObject.set("seqnum", model.getSeqNum());
        dynamicObject.set("rpainte", model.getRpaInteId());

        dynamicObject.set("sheetname", model.getSheetName());
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());

        // Reference fields are set from plain ids taken from the model.
        dynamicObject.set("template", model.getTemplateId());
        dynamicObject.set("isfloat", model.getIsFloat());

        dynamicObject.set("effectstatus", model.getEffectStatus());
        dynamicObject.set("mappingstatus", model.getMappingStatus());

        dynamicObject.set("modifier", model.getModifier());
        dynamicObject.set("modifytime", model.getModifyTime());
        dynamicObject.set("enumfield", model.getEnumField());
        dynamicObject.set("jqrange", model.getJqrange());
        dynamicObject.set("jqdbffile", model.getJqdbffile());
        dynamicObject.set("floatmapping", model.getFloatmapping());
        return dynamicObject;
    }

    /**
     * Filters on the integration reference rpainte, so the argument is treated as an integration
     * id.
     */
    public Map<Object, DynamicObject> loadFromCache(Object schemeId) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, new QFilter[]{new QFilter("rpainte", QCP.equals, schemeId)});
    }

    /**
     * Unlike delete, this removes only the sheet rows: the cell records stay, and no transaction
     * is opened here.
     */
    public void deleteByIds(List<Long> ids) {

        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    /**
     * Filters on the integration reference rpainte rather than on the sheet id, and returns that
     * integration's sheets in ascending seqnum order.
     */
    public DynamicObject[] loadById(Long id){
        return BusinessDataServiceHelper.load(ENTITY_NAME, "id,name,number,scheme,sheetname,template,template.id,template.number,template.name,floatmapping,mappingtype,jqrange,jqdbffile",
                new QFilter[]{new QFilter("rpainte", "=", id)}, "seqnum asc");
    }

}
