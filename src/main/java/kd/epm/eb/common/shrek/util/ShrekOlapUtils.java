package kd.epm.eb.common.shrek.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;

/**
 * olap 工具：关闭读取器和连接
 */
public class ShrekOlapUtils {

    private static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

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
