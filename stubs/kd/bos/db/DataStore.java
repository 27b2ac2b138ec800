// Stand-in for the host platform's data layer: one in-memory H2 database behind the ORM helpers
// and DB. An entity is a table (t_<entity>, columns f<field>) unless the entity metadata says
// otherwise: the JSON files in the resource folder metadata/, one per area, each mapping an entity
// to {"table": ..., "fields": {field: "[column] [type] [->referenced entity] [default=value]" or an entry's
// {"table", "fields"}}}. Entry rows sit in their own table keyed by fid (the parent id), fentryid
// and fseq; a reference field keeps the referenced row's id. Undeclared fields get a column when
// first saved, typed by their value.
package kd.bos.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final DataStore INSTANCE = new DataStore();

    private final Connection connection;
    /** Runs schema changes apart from the main connection, as H2 commits an open transaction on DDL. */
    private final Connection schemaConnection;
    private final Map<String, DynamicObjectType> types = new ConcurrentHashMap<>();
    private final JSONObject metadata;
    private final AtomicLong ids = new AtomicLong(100000L);
    // Columns already made; H2 commits on any DDL, so an open transaction must not see a needless one.
    private final java.util.Set<String> columns = ConcurrentHashMap.newKeySet();

    private DataStore() {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:eb;DB_CLOSE_DELAY=-1");
            schemaConnection = DriverManager.getConnection("jdbc:h2:mem:eb;LOCK_TIMEOUT=100");
            metadata = new JSONObject();
            java.net.URL folder = DataStore.class.getResource("/metadata");
            java.io.File[] files = folder == null ? new java.io.File[0] : new java.io.File(folder.toURI()).listFiles();
            java.util.Arrays.sort(files);
            for (java.io.File file : files) {
                JSONObject entities = JSON.parseObject(java.nio.file.Files.readString(file.toPath(), StandardCharsets.UTF_8));
                for (String entity : entities.keySet()) {
                    JSONObject known = metadata.getJSONObject(entity);
                    if (known == null) {
                        metadata.put(entity, entities.getJSONObject(entity));
                    } else {
                        JSONObject more = entities.getJSONObject(entity);
                        if (known.getJSONObject("fields") != null && more.getJSONObject("fields") != null) {
                            known.getJSONObject("fields").putAll(more.getJSONObject("fields"));
                            more.remove("fields");
                        }
                        known.putAll(more);
                    }
                }
            }
            for (String entity : metadata.keySet()) {
                type(entity);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public Connection getConnection() {
        return connection;
    }

    public long nextId() {
        return ids.getAndIncrement();
    }

    // ---------------------------------------------------------------- types and tables

    public DynamicObjectType type(String entity) {
        DynamicObjectType found = types.get(entity);
        if (found != null) {
            return found;
        }
        synchronized (this) {
            found = types.get(entity);
            if (found == null) {
                JSONObject spec = metadata.getJSONObject(entity);
                found = buildType(entity, spec == null ? new JSONObject() : spec, null, "t_" + entity);
                types.put(entity, found);
            }
            return found;
        }
    }

    private DynamicObjectType buildType(String name, JSONObject spec, DynamicObjectType parent, String defaultTable) {
        String table = spec.getString("table") == null ? defaultTable : spec.getString("table");
        DynamicObjectType type = new DynamicObjectType(name, table, parent);
        type.addProperty(new DynamicProperty("id", parent == null ? "fid" : "fentryid", "long", null));
        if (parent != null) {
            type.addProperty(new DynamicProperty("seq", "fseq", "int", null));
        }
        JSONObject fields = spec.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                Object fieldSpec = fields.get(field);
                if (fieldSpec instanceof JSONObject) {
                    DynamicProperty entry = type.addProperty(new DynamicProperty(field, null, "entry", null));
                    entry.setEntryType(buildType(field, (JSONObject) fieldSpec, type, table + "_" + field));
                    continue;
                }
                String column = "f" + field;
                String kind = null;
                String ref = null;
                String defaultValue = null;
                for (String token : String.valueOf(fieldSpec).trim().split("\\s+")) {
                    if (token.startsWith("default=")) {
                        defaultValue = token.substring("default=".length());
                    } else if (token.startsWith("->")) {
                        ref = token.substring(2);
                        kind = "long";
                    } else if (token.matches("string|text|long|int|decimal|date|boolean")) {
                        kind = token;
                    } else if (!token.isEmpty()) {
                        column = token;
                    }
                }
                DynamicProperty property = type.addProperty(new DynamicProperty(field, column, kind, ref));
                if (defaultValue != null) {
                    property.setDefaultValue("int".equals(kind) ? (Object) Integer.valueOf(defaultValue)
                            : "boolean".equals(kind) ? (Object) Boolean.valueOf(defaultValue) : defaultValue);
                }
            }
        }
        ensureTable(type);
        return type;
    }

    /** The row type of an entry field, declared in the metadata or learned from a first use. */
    public synchronized DynamicObjectType entryType(DynamicObjectType type, String field) {
        if (type == null) {
            return new DynamicObjectType(field, null, null);
        }
        DynamicProperty property = type.getProperty(field);
        if (property == null || property.getEntryType() == null) {
            property = type.addProperty(new DynamicProperty(field, null, "entry", null));
            DynamicObjectType entry = buildType(field, new JSONObject(), type, type.getTable() + "_" + field);
            property.setEntryType(entry);
        }
        return property.getEntryType();
    }

    private void ensureTable(DynamicObjectType type) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(type.getTable());
        sql.append(type.isEntry() ? " (fid bigint, fentryid bigint primary key, fseq int)" : " (fid bigint primary key)");
        changeSchema(sql.toString());
        for (DynamicProperty property : type.getProperties()) {
            ensureColumn(type, property);
        }
    }

    private void ensureColumn(DynamicObjectType type, DynamicProperty property) {
        if (property.getColumn() == null || property.getKind() == null || "entry".equals(property.getKind())
                || !columns.add(type.getTable() + "." + property.getColumn())) {
            return;
        }
        changeSchema("alter table " + type.getTable() + " add column if not exists " + property.getColumn() + " " + sqlType(property.getKind()));
    }

    /**
     * Changes the schema on its own connection, so that an open transaction is not committed; a
     * table that transaction has written to stays locked to it, and then the main connection does it.
     */
    private void changeSchema(String sql) {
        try (PreparedStatement statement = schemaConnection.prepareStatement(sql)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            update(sql);
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
                return "bigint";
            case "int":
                return "int";
            case "decimal":
                return "decimal(38,10)";
            case "date":
                return "timestamp";
            case "boolean":
                return "char(1)";
            case "text":
                return "clob";
            default:
                return "varchar";
        }
    }

    private static String kindOf(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof DynamicObject) {
            return "long";
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return "decimal";
        }
        if (value instanceof Date) {
            return "date";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        return "string";
    }

    // ---------------------------------------------------------------- ORM

    public synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            saveRow(object.getDataEntityType(), object, null, 0);
        }
        return objects;
    }

    private void saveRow(DynamicObjectType type, DynamicObject object, Object parentId, int seq) {
        long id = DynamicObject.toLong(object.getValues().get("id"));
        if (id == 0L) {
            id = nextId();
            object.set("id", id);
        } else {
            ids.accumulateAndGet(id + 1, Math::max);
        }
        if (type.isEntry() && DynamicObject.toLong(object.getValues().get("seq")) == 0L) {
            object.set("seq", seq);
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (type.isEntry()) {
            columns.add("fid");
            params.add(parentId);
        }
        for (Map.Entry<String, Object> entry : new ArrayList<>(object.getValues().entrySet())) {
            String field = entry.getKey();
            Object value = entry.getValue();
            if (field.contains(".")) {
                continue;
            }
            DynamicProperty property = type.getProperty(field);
            if (property == null) {
                if (value == null) {
                    continue;
                }
                if (value instanceof Collection) {
                    entryType(type, field);
                    property = type.getProperty(field);
                } else {
                    property = type.addProperty(new DynamicProperty(field, "f" + field, kindOf(value), null));
                    if (value instanceof DynamicObject) {
                        property.setRefEntity(((DynamicObject) value).getDataEntityType().getName());
                    }
                }
            } else if (property.getKind() == null && value != null) {
                property.setKind(kindOf(value));
            }
            if (property.getEntryType() != null) {
                continue;
            }
            ensureColumn(type, property);
            columns.add(property.getColumn());
            params.add(toColumnValue(property, value));
        }
        update("merge into " + type.getTable() + " (" + String.join(",", columns) + ") key (" + (type.isEntry() ? "fentryid" : "fid")
                + ") values (" + "?,".repeat(columns.size() - 1) + "?)", params.toArray());
        for (DynamicProperty property : type.getProperties()) {
            DynamicObjectType entryType = property.getEntryType();
            Object rows = object.getValues().get(property.getName());
            if (entryType == null || !(rows instanceof Collection)) {
                continue;
            }
            deleteEntries(entryType, List.of(id));
            int index = 0;
            for (Object row : (Collection<?>) rows) {
                saveRow(entryType, (DynamicObject) row, id, ++index);
            }
        }
    }

    private static Object toColumnValue(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        if ("boolean".equals(property.getKind()) && value != null) {
            return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static Object fromColumnValue(DynamicProperty property, Object value) {
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if (value instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) value;
                return clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (property != null && "boolean".equals(property.getKind()) && value != null) {
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (property != null && "int".equals(property.getKind()) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value;
    }

    /** All rows of an entity, with their entries, that pass the filters. */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        DynamicObjectType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        // Reads every row of the table and applies the filters in memory through QFilter.test,
        // where the host turns filters into SQL; results come in table order.
        for (DynamicObject object : readRows(type, "select * from " + type.getTable(), new Object[0])) {
            if (QFilter.test(filters, object)) {
                result.add(object);
            }
        }
        return result;
    }

    public synchronized DynamicObject loadSingle(String entity, Object id) {
        DynamicObjectType type = type(entity);
        List<DynamicObject> rows = readRows(type, "select * from " + type.getTable() + " where fid = ?", new Object[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<DynamicObject> readRows(DynamicObjectType type, String sql, Object[] params) {
        List<Map<String, Object>> rows = query(sql, params);
        Map<String, DynamicProperty> byColumn = new LinkedHashMap<>();
        List<DynamicProperty> entries = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property.getColumn() != null) {
                byColumn.put(property.getColumn().toLowerCase(), property);
            }
            if (property.getEntryType() != null) {
                entries.add(property);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(type);
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                if (type.isEntry() && "fid".equals(cell.getKey())) {
                    continue;
                }
                DynamicProperty property = byColumn.get(cell.getKey());
                String field = property != null ? property.getName()
                        : cell.getKey().startsWith("f") ? cell.getKey().substring(1) : cell.getKey();
                object.getValues().put(field, fromColumnValue(property, cell.getValue()));
            }
            for (DynamicProperty property : entries) {
                DynamicObjectType entryType = property.getEntryType();
                object.getValues().put(property.getName(), new DynamicObjectCollection(entryType, object,
                        readRows(entryType, "select * from " + entryType.getTable() + " where fid = ? order by fseq",
                                new Object[]{object.getPkValue()})));
            }
            result.add(object);
        }
        return result;
    }

    public synchronized int delete(String entity, Collection<?> ids) {
        DynamicObjectType type = type(entity);
        if (ids.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Object id : ids) {
            count += update("delete from " + type.getTable() + " where fid = ?", id);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.getEntryType() != null) {
                deleteEntries(property.getEntryType(), ids);
            }
        }
        return count;
    }

    private void deleteEntries(DynamicObjectType entryType, Collection<?> parentIds) {
        for (Object parentId : parentIds) {
            List<Object> entryIds = new ArrayList<>();
            for (Map<String, Object> row : query("select fentryid from " + entryType.getTable() + " where fid = ?", parentId)) {
                entryIds.add(row.get("fentryid"));
            }
            for (DynamicProperty property : entryType.getProperties()) {
                if (property.getEntryType() != null) {
                    deleteEntries(property.getEntryType(), entryIds);
                }
            }
            update("delete from " + entryType.getTable() + " where fid = ?", parentId);
        }
    }

    // ---------------------------------------------------------------- SQL

    public synchronized int update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), fromColumnValue(null, resultSet.getObject(i)));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date && !(param instanceof Timestamp) ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }
}
