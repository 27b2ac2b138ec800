/*
 * Reads and writes "eb_rpa_entity_ref" rows, which tie an entity, view, model, number, name and
 * report type to an RPA integration through the "rpainte" field. The class is a lazily created
 * singleton with no mutable state. Reads return either platform DynamicObjects or RpaEntityRef
 * models built by transToModel. Writes go through packageDynamicObject, which makes a new row with
 * a generated id or loads the stored row and overwrites its fields. save and delete run in a
 * required transaction and mark it for rollback on failure. copy clones every row of one
 * integration onto another.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaEntityRef;
import kd.epm.eb.common.regularreport.RpaEntityRefEditConst;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

public class RpaEntityRefDao {

    private static final String ENTITY_NAME = "eb_rpa_entity_ref";

    /**
     * Holder idiom: the instance is created when getInstance first touches InnerClass, and the
     * JVM's class initialisation makes that creation happen once.
     */
    private static class InnerClass {
        private static final RpaEntityRefDao instance = new RpaEntityRefDao();
    }

    public static RpaEntityRefDao getInstance() {
        return InnerClass.instance;
    }

    private RpaEntityRefDao() {
    }

    public DynamicObject load(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
    }

    public DynamicObject load(Long entityId, Long integrationId) {
        QFilter q1 = new QFilter("entity", "=", entityId);
        QFilter q2 = new QFilter("rpainte", "=", integrationId);

        // loadSingle with only the selected fields, so other properties of the returned object are
        // not populated.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, name, number, view, entity, reporttype", new QFilter[]{q1, q2});
    }

    public DynamicObject[] load(List<Long> ids) {

        QFilter q1 = new QFilter("id", "in", ids);

        return BusinessDataServiceHelper.load(ENTITY_NAME, "id, entity, rpainte", new QFilter[]{q1});
    }

    /**
     * rpa集成下面的所有参数
     */
    public List<RpaEntityRef> loadDataToModel(Long rpaIntegrationId) {
        QFilter q1 = new QFilter("rpainte", "=", rpaIntegrationId);

        // The field list includes model and rpainte because transToModel reads their ".id" values.
        // When nothing matches, an immutable empty list is returned, so callers must not add to
        // it.
        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_NAME, "id, name, number, view, entity, reporttype, entity, rpainte, model", new QFilter[]{q1});
        if (load.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(load).map(this::transToModel).collect(Collectors.toList());

    }

    public DynamicObject[] loadByIntegration(List<Long> integrationIds) {

        QFilter q = new QFilter("rpainte", "in", integrationIds);

        return BusinessDataServiceHelper.load(ENTITY_NAME, "id, name, number, view, entity, reporttype, entity, rpainte", new QFilter[]{q});
    }

    /**
     * 查询映射关系
     */
    public Map<Long, Long> loadEntityView(Long rpaIntegrationId, List<Long> entityIds) {
        QFilter qFilter = new QFilter("rpainte", "=", rpaIntegrationId);
        qFilter.and("entity", "in", entityIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, "view, entity", qFilter.toArray());
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return new HashMap<>(16);
        }
        return dynamicObjects.stream().collect(Collectors.toMap(e -> e.getLong("entity"), e -> e.getLong("view"), (o1, o2) -> o1));


    }

    /**
     * Uniqueness check on number plus report type within one integration. When id is non-empty,
     * that row itself is excluded. For example, editing row 5 with number "C01" only fails if
     * another row already has "C01" with the same report type and integration.
     */
    public boolean numberIsExists(Long id, String number, String reportType, Long integrationId) {
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and(new QFilter("reporttype", "=", reportType));
        qFilter.and(new QFilter("rpainte", "=", integrationId));
        if (IDUtils.isNotEmptyLong(id)) {
            qFilter.and(new QFilter("id", "!=", id));
        }

        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * Same self-excluding check as numberIsExists, applied to the entity within one integration.
     */
    public boolean entityNumberIsExists(Long id, Long entityId, Long integrationId) {
        QFilter qFilter = new QFilter("entity", "=", entityId);
        qFilter.and(new QFilter("rpainte", "=", integrationId));
        if (IDUtils.isNotEmptyLong(id)) {
            qFilter.and(new QFilter("id", "!=", id));
        }

        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    /**
     * 根据集成获取所有主体ID
     */
    public List<Long> getEntityIds(Long integrationId) {
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "entity", new QFilter[]{new QFilter("rpainte", "=", integrationId)});
        if (CollectionUtils.isNotEmpty(query)) {
            // Ids are returned in query order and are not de-duplicated.
            return query.stream().map(dynamicObject -> dynamicObject.getLong("entity")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 删除RPA集成下的所有主体关系
     */
    public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("rpainte", "in", rpaIntegrationIds)});
    }

    public void save(List<RpaEntityRef> data) {

        // Each model is converted separately, so every model that has an id costs one loadSingle
        // before the batch save.
        save(data.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new));

    }

    /**
     * The inner catch marks rollback while the handle is still open; the outer try-with-resources
     * then closes it. Only the message of the original exception is kept in the rethrown
     * KDBizException.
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

    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * Loads the source integration's rows as models and copies each bean property into a fresh
     * RpaEntityRef. The id is cleared and the integration is repointed. The modifier and modify
     * time are set to the current user and time. An empty source returns without saving anything.
     * The final save runs outside the TX block that save(DynamicObject[]) uses.
     */
    public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId) {
        List<RpaEntityRef> load = this.loadDataToModel(oldRpaIntegrationId);

        if (CollectionUtils.isEmpty(load)) {
            return;
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] newDyDynamicObjects = new DynamicObject[load.size()];

        // An AtomicInteger serves as the array index because the lambda cannot reassign a local
        // int; slots are filled in list order.
        AtomicInteger row = new AtomicInteger(0);
        load.forEach(data -> {

            RpaEntityRef newModel = new RpaEntityRef();
            try {
                BeanUtils.copyProperties(newModel, data);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            // A null id sends packageDynamicObject down its new-object branch, so the copies get
            // new ids instead of overwriting the source rows.
            newModel.setId(null);
            newModel.setRpaInteId(newRpaIntegrationId);
            
            newModel.setModifier(currUserId);
            newModel.setModifyTime(now);
            
            DynamicObject newDynamicObject = packageDynamicObject(newModel);

            int i = row.getAndIncrement();
            newDyDynamicObjects[i] = newDynamicObject;

        });


        SaveServiceHelper.save(newDyDynamicObjects);

    }

    /**
     * Reference fields are read through "x.id", so the model holds only ids. Modifier and modify
     * time are not read, so a model from here carries no values for them.
     */
    private RpaEntityRef transToModel(DynamicObject dynamicObject) {
        RpaEntityRef model = new RpaEntityRef();
        model.setId(dynamicObject.getLong("id"));
        model.setModel(dynamicObject.getLong("model.id"));
        model.setRpaInteId(dynamicObject.getLong("rpainte.id"));
        model.setViewId(dynamicObject.getLong("view.id"));
        model.setEntityId(dynamicObject.getLong("entity.id"));
        model.setCorpNumber(dynamicObject.getString("number"));
        model.setCorpName(dynamicObject.getString("name"));
        model.setReportType(dynamicObject.getString("reporttype"));
        return model;
    }

    /**
     * When IDUtils.isNull reports the id as null, a new object gets a generated global id.
     * Otherwise the stored row is loaded and the listed fields are overwritten, while unlisted
     * stored fields keep their values. Reference fields are set with plain ids from the model.
     */
    private DynamicObject packageDynamicObject(RpaEntityRef model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();

            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("id", id);
        dynamicObject.set("model", model.getModel());
        dynamicObject.set("view", model.getViewId());
        dynamicObject.set("rpainte", model.getRpaInteId());
        dynamicObject.set("entity", model.getEntityId());
        dynamicObject.set("number", model.getCorpNumber());
        dynamicObject.set("name", model.getCorpName());
        dynamicObject.set("reporttype", model.getReportType());
        dynamicObject.set("modifier", model.getModifier());
        dynamicObject.set("modifytime", model.getModifyTime());

        return dynamicObject;

    }


    /**
     * Returns fully loaded business objects, which can be changed and passed to save.
     */
    public DynamicObject[] loadData(Long rpaIntegrationId) {
        QFilter qFilter = new QFilter("rpainte", "=", rpaIntegrationId);
        return BusinessDataServiceHelper.load(ENTITY_NAME, RpaEntityRefEditConst.FIELDS, qFilter.toArray());
    }


    /**
     * Returns plain query rows over the same fields, rather than loaded business objects.
     */
    public DynamicObjectCollection queryData(Long rpaIntegrationId) {
        QFilter qFilter = new QFilter("rpainte", "=", rpaIntegrationId);

        return QueryServiceHelper.query(ENTITY_NAME, RpaEntityRefEditConst.FIELDS, qFilter.toArray());
    }

}
