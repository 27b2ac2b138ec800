// Stand-in for the host platform's query service: flat rows of the selected (dotted, aliased)
// fields from the store, one row per entry row where a selected field lies in an entry.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType resultType = new DynamicObjectType(entity, null, null);
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        for (Map<String, Object> row : rows(entity, selectFields, filters, orderBy, top)) {
            DynamicObject object = new DynamicObject(resultType);
            object.getValues().putAll(row);
            result.add(object);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.get().load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.get().loadSingle(entity, pk) != null;
    }

    /**
     * algoKey is ignored in this stub, whereas the platform uses it to name the query for its algo
     * data-set engine.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(rows(entity, selectFields, filters, orderBy, -1));
    }

    /** The selected values of every matching row, keyed by alias. */
    static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selects = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                selects.add(new String[]{words[0], words[words.length - 1]});
            }
        }
        DataStore store = DataStore.get();
        DynamicObjectType type = store.type(entity);
        List<DynamicObject> sources = new ArrayList<>();
        String entry = entryOf(type, selects);
        // Every stored row of the entity is loaded here, and the filters, order and top are then
        // applied in memory. The platform instead hands them to a database query.
        for (DynamicObject object : store.load(entity, null)) {
            if (entry == null) {
                sources.add(object);
                continue;
            }
            for (DynamicObject row : object.getDynamicObjectCollection(entry)) {
                DynamicObject flat = new DynamicObject(type);
                flat.getValues().putAll(object.getValues());
                flat.getValues().put(entry, new DynamicObjectCollection(row.getDataEntityType(), flat, List.of(row)));
                sources.add(flat);
            }
        }
        sources.removeIf(source -> !QFilter.test(filters, source));
        sort(sources, orderBy);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject source : sources) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] select : selects) {
                Object value = stored(source, select[0]);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof ILocaleString) {
                    value = value.toString();
                } else if (value instanceof Collection) {
                    continue;
                }
                row.put(select[1], value);
            }
            result.add(row);
        }
        return result;
    }

    /** Sorts the rows by the order-by fields ("field [asc|desc], ..."); none leaves them as they are. */
    static void sort(List<DynamicObject> sources, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(source -> sortKey(source.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        sources.sort(order);
    }

    /** The value at a dotted path; a reference field at its end gives its stored id, as a column would. */
    private static Object stored(DynamicObject source, String path) {
        if (source.getValues().containsKey(path)) {
            return source.getValues().get(path);
        }
        int dot = path.lastIndexOf('.');
        Object parent = dot < 0 ? null : source.get(path.substring(0, dot));
        if (parent instanceof Collection) {
            parent = ((Collection<?>) parent).isEmpty() ? null : ((Collection<?>) parent).iterator().next();
        }
        if (parent instanceof DynamicObject && ((DynamicObject) parent).getValues().containsKey(path.substring(dot + 1))) {
            return ((DynamicObject) parent).getValues().get(path.substring(dot + 1));
        }
        return source.get(path);
    }

    private static String entryOf(DynamicObjectType type, List<String[]> selects) {
        for (String[] select : selects) {
            int dot = select[0].indexOf('.');
            DynamicProperty property = type.getProperty(dot < 0 ? select[0] : select[0].substring(0, dot));
            if (dot > 0 && property != null && property.getEntryType() != null) {
                return property.getName();
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }
}
