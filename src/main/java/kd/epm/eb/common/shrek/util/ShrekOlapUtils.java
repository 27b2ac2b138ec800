/*
 * Wraps olap access for a dataset cube named after the dataset id. select opens a connection,
 * reads money values filtered by member sets, and closes the reader and connection in finally.
 * openWriter opens a connection that stays open inside the returned IShrekSave until close flushes
 * and releases it. Rows on both paths have one slot per dimension plus one for the money measure.
 */
package kd.epm.eb.common.shrek.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.controller.IShrekSave;

/**
 * olap 工具：数据集的立方编码，金额的查询与写入，关闭读取器和连接
 */
public class ShrekOlapUtils {

    private static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    /**
     * 数据集的立方以数据集 id 命名
     */
    public static String getCubeNumber(Dataset dataset) {
        // Example: dataset id 123 gives cube number "123".
        return String.valueOf(dataset.getId());
    }

    /**
     * 各维度成员组合范围内有值的行：row[0] 为金额，其后按 dimMemberMap 的维度顺序为成员编码
     */
    public static List<Object[]> select(String cube, Map<String, Set<String>> dimMemberMap) {
        // The key order is fixed once here and used for the dimension list, so the columns read
        // back line up with it.
        List<String> dims = new ArrayList<>(dimMemberMap.keySet());
        SelectCommandInfo info = new SelectCommandInfo();
        info.getDimensions().addAll(dims);
        info.getMeasures().add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Cells without a value are left out of the result.
        info.setExcludeNull(true);
        // Each dimension is limited to its given member numbers.
        dimMemberMap.forEach((dim, numbers) -> info.addFilter(dim, numbers.toArray(new String[0])));
        List<Object[]> rows = new ArrayList<>();
        OlapConnection conn = ConnectionManager.getInstance().getConnection(cube, cube);
        OlapDataReader reader = null;
        try {
            // Opening happens inside try, so the finally block runs even if opening fails.
            conn.Open();
            reader = new OlapCommand(conn, info).ExecuteReader();
            while (reader.next()) {
                // A fresh array is made for each row because each one is kept in the result list.
                Object[] row = new Object[dims.size() + 1];
                reader.getValues(row);
                rows.add(row);
            }
        } finally {
            // The close helpers log failures instead of throwing them, so an exception from
            // reading is not replaced.
            close(reader);
            close(conn);
        }
        return rows;
    }

    /**
     * 金额写入器：按 dims 顺序的成员写入（increment 时加到原值上），关闭时提交
     */
    public static IShrekSave openWriter(String cube, List<String> dims, boolean increment, String[] idCodes) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.getDimensions().addAll(dims);
        info.getMeasures().add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        info.setIncrement(increment);
        // Null idCodes make the trace fall back to the current request's ids.
        ShrekIdCodeUtils.setTraceInfo(info, idCodes);
        OlapConnection conn = ConnectionManager.getInstance().getConnection(cube, cube);
        // The connection stays open for the whole life of the writer; only close on the returned
        // object releases it.
        conn.Open();
        OlapDataWriter writer = new OlapCommand(conn, info).CreateWriter();
        return new IShrekSave() {
            @Override
            public void add(String[] metas, BigDecimal value) {
                // Example: metas {"A","B"} with value 5 gives row {5,"A","B"}. metas must follow
                // the order of dims.
                Object[] row = new Object[metas.length + 1];
                row[0] = value;
                System.arraycopy(metas, 0, row, 1, metas.length);
                writer.setValues(row);
            }

            @Override
            public void close() {
                // The connection is closed even if flushing fails; a flush failure still
                // propagates to the caller.
                try {
                    writer.flush();
                } finally {
                    ShrekOlapUtils.close(conn);
                }
            }
        };
    }

    /**
     * Accepts null and never throws; any close error is only logged.
     */
    public static void close(OlapDataReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                log.error("close olap reader error", e);
            }
        }
    }

    /**
     * Accepts null and never throws; any close error is only logged.
     */
    public static void close(OlapConnection conn) {
        if (conn != null) {
            try {
                conn.Close();
            } catch (Exception e) {
                log.error("close olap connection error", e);
            }
        }
    }
}
