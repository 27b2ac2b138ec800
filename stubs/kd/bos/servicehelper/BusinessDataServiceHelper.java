// Stand-in for the host platform's business-data service: whole data objects from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new data object of the entity, holding its fields' default values. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject object = new DynamicObject(DataStore.get().type(entity));
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property.getDefaultValue() != null) {
                object.set(property.getName(), property.getDefaultValue());
            }
        }
        return object;
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /**
     * The selectFields argument is ignored here, so every field of each object is loaded, whereas
     * the platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.get().load(entity, filters);
        QueryServiceHelper.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get().loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : load(entity, "", filters)) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, entity);
            if (object != null) {
                result.put(object.getPkValue(), object);
            }
        }
        return result;
    }

    /** The store keeps no entity cache: every load reads the database, so there is nothing to drop. */
    public static void removeCache(String entity) {
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }
}
