/*
 * Hands out, through one shared instance, a new OlapConnection for a given catalog and cube.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * olap 连接管理
 */
public class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * 取立方的连接（未打开）
     */
    public OlapConnection getConnection(String catalog, String cube) {
        // Nothing is cached; each call constructs a separate connection object.
        return new OlapConnection(catalog, cube);
    }
}
