// Stand-in for the host platform's data object: named values of one entity's row, with references
// loaded from the store when read and entry rows kept as collections.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DataStore;

public class DynamicObject implements Serializable {

    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        name = canonical(name);
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        values.put(name, value);
    }

    public Object get(String name) {
        String field = canonical(name);
        if (!field.equals(name)) {
            return get(field.equalsIgnoreCase(name) ? field : field + ".id");
        }
        if (values.containsKey(name)) {
            Object value = values.get(name);
            DynamicProperty property = type == null ? null : type.getProperty(name);
            if (property != null && property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
                long id = toLong(value);
                DynamicObject referenced = id == 0L ? null : DataStore.get().loadSingle(property.getRefEntity(), id);
                if (referenced != null) {
                    values.put(name, referenced);
                }
                return referenced;
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            DynamicProperty property = type == null ? null : type.getProperty(name);
            if (property != null && property.getEntryType() != null) {
                return getDynamicObjectCollection(name);
            }
            // An undeclared name gives null here, where the host throws for a property its type
            // lacks.
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object raw = values.get(head);
        if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject) && !(raw instanceof Collection)) {
            return raw;
        }
        Object value = get(head);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
            return ((DynamicObject) ((Collection<?>) value).iterator().next()).get(rest);
        }
        return null;
    }

    /** The declared spelling of a field name (names are matched without regard to case, as the host does); "<reference>_id" names the reference's id. */
    private String canonical(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            return property.getName();
        }
        if (name.endsWith("_id")) {
            property = type == null ? null : type.getProperty(name.substring(0, name.length() - 3));
            if (property != null && property.getRefEntity() != null) {
                return property.getName();
            }
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }

    public String getString(String name) {
        return text(get(name));
    }

    /** A value as text, as a string column holds it: a reference as its id, a number without trailing zeros, a flag as 1/0. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = canonical(name);
        Object value = values.containsKey(name) || name.contains(".") ? get(name) : null;
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // An unknown entry name here creates and registers a new entry type instead of failing as
        // the host does.
        DynamicObjectCollection rows = new DynamicObjectCollection(DataStore.get().entryType(type, name), this);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        values.put(name, rows);
        return rows;
    }

    public static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
