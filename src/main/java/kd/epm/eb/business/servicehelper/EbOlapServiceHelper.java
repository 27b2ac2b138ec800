/*
 * Opens OLAP connections for a cube through ConnectionManager and runs select commands on them.
 * queryData reads every row and returns a map from the row's joined member numbers to its first
 * value, closing the reader and connection itself. queryDataReByConn instead hands back the open
 * reader and connection, which the caller must close. getBatchSave hands out a new EbBatchSave for
 * writes.
 */
package kd.epm.eb.business.servicehelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class EbOlapServiceHelper implements Serializable{
    private static final LogUtils log = LogUtils.getInstance(EbOlapServiceHelper.class);
    /**
     * Joins member numbers into the keys of queryData, e.g. "A!!B".
     */
    public static final String OLAPDATASEPARATION = "!!";

    /**
     * 获取olap批量保存器
     *
     * @return
     */
    public static EbBatchSave getBatchSave() {
        // A new unopened instance each time; the caller must call open, then flush and close.
        return new EbBatchSave();
    }

    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubecatalog) {
        Map<String, Object> cellSets = new HashMap<>(16);
        // Returns an empty map, not null, for a missing query or cube name.
        if (queryInfo == null || StringUtils.isEmpty(cubecatalog)) {
            return cellSets;
        }
        OlapConnection conn = null;
        OlapDataReader cs = null;
        try {
            conn = getOlapConnection(cubecatalog);
            conn.Open();
            // Sets null exclusion on the caller's query info object itself.
            queryInfo.setExcludeNull(true);
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            cs = cmd.ExecuteReader();
            List<String> list = queryInfo.getMeasures();
            // Row slots follow the reader's layout. Slot 0 is taken as the value and slots from
            // the measure count to the end form the key. With 1 measure and 2 dimensions, a row
            // [v, A, B] is stored as "A!!B" mapped to v.
            Object[] values = new Object[queryInfo.getDimensions().size() + list.size()];
            StringBuilder sb = new StringBuilder();
            while (cs.next()) {
                cs.getValues(values);
                // Rows whose first slot is null are dropped.
                if (values[0] == null) {
                    //null数据不返回
                    continue;
                }
                for (int i = list.size(), size = values.length; i < size; i++) {
                    if (i == (size - 1)) {
                        sb.append(values[i].toString());
                    } else {
                        sb.append(values[i].toString()).append(OLAPDATASEPARATION);
                    }
                }
                // Rows with the same key overwrite earlier ones, so the last one read wins.
                cellSets.put(sb.toString(), values[0]);
                // Resets the builder so the next key starts empty.
                sb.setLength(0);
            }
        } catch (Exception ex) {
            log.error("budget-olap-log : ", "budget olap query error:", ex);
            // Any failure is logged and rethrown as a KDBizException with the cause's message, and
            // finally closes the reader and then the connection on both paths.
            throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0", "epm-eb-business", new Object[]{ex.getMessage()}));
        } finally {
            ShrekOlapUtils.close(cs);
            ShrekOlapUtils.close(conn);
        }
        return cellSets;
    }

    /**
     * 执行查询并返回读取器和连接，由调用方负责关闭
     * @param queryInfo
     * @param cubecatalog
     * @return
     */
    @SdkDeprecated
    public static Map<String, Object> queryDataReByConn(SelectCommandInfo queryInfo, String cubecatalog) {
        if (queryInfo == null || StringUtils.isEmpty(cubecatalog)) {
            // Returns null here, unlike the empty map from queryData.
            return null;
        }
        OlapDataReader cs = null;
        OlapConnection conn = null;
        Map<String, Object> map = new HashMap<>(8);
        try {
            conn = getOlapConnection(cubecatalog);
            conn.Open();
            queryInfo.setExcludeNull(true);
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            cs = cmd.ExecuteReader();
            // The caller gets the reader under "cs" and the connection under "conn" and must close
            // both.
            map.put("cs", cs);
            map.put("conn", conn);
            return map;
        } catch (Exception ex) {
            log.error("budget-olap-log : ", "budget olap query error:", ex);
            // Nothing is handed to the caller, so what was opened is closed here.
            ShrekOlapUtils.close(cs);
            ShrekOlapUtils.close(conn);
            throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0", "epm-eb-business", new Object[]{ex.getMessage()}));
        }
    }

    /**
     * 根据立方名，获取立方链接
     *
     * @param cube
     * @return
     */
    public static OlapConnection getOlapConnection(String cube) {
        // Passes the cube name as both arguments to ConnectionManager.
        return ConnectionManager.getInstance().getConnection(cube, cube);
    }
}
