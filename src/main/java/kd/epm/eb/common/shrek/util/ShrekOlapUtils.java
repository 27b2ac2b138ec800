package kd.epm.eb.common.shrek.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * olap 工具：数据集的立方编码，关闭读取器和连接
 */
public class ShrekOlapUtils {

    private static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    /**
     * 数据集的立方以数据集 id 命名
     */
    public static String getCubeNumber(Dataset dataset) {
        return String.valueOf(dataset.getId());
    }

    public static void close(OlapDataReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                log.error("close olap reader error", e);
            }
        }
    }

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
