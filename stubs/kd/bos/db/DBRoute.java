// Stand-in for the host platform's database route; every route reaches the one store.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
