// Stand-in for the host platform's SQL access: runs the given SQL on the store's H2 database.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;

public class DB {

    /**
     * Key and route are ignored: every query runs on the store's one H2 database, where the host
     * picks a database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(DataStore.get().query(sql, params));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return DataStore.get().update(sql, params);
    }

    public static boolean execute(DBRoute route, String sql) {
        DataStore.get().update(sql);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = DataStore.get().update(sql, params.get(i));
        }
        return counts;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !DataStore.get().query("select table_name from information_schema.tables where lower(table_name) = ?",
                table.toLowerCase()).isEmpty();
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> fields = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().query("select column_name, data_type from information_schema.columns "
                + "where lower(table_name) = ? order by ordinal_position", table.toLowerCase())) {
            fields.add(new FieldInfo(String.valueOf(row.get("column_name")).toLowerCase(), String.valueOf(row.get("data_type"))));
        }
        return fields;
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.get().nextId();
        }
        return ids;
    }

    /**
     * The table is ignored; ids come from the store's single counter.
     */
    public static long genLongId(String table) {
        return DataStore.get().nextId();
    }
}
