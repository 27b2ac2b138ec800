// Stand-in for the host platform's database route; every route reaches the one store.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
