// Stand-in for the host platform's transactions: nested required scopes share one H2 transaction,
// committed by the outermost scope unless one of them was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import kd.bos.db.DataStore;

public class TX {

    private static int depth;
    private static boolean rollback;

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String key) {
        synchronized (DataStore.get()) {
            try {
                if (depth++ == 0) {
                    rollback = false;
                    DataStore.get().getConnection().setAutoCommit(false);
                    return new TXHandle(true);
                }
                return new TXHandle(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void markRollback() {
        rollback = true;
    }

    static void end(boolean outermost) {
        synchronized (DataStore.get()) {
            depth--;
            if (!outermost) {
                return;
            }
            Connection connection = DataStore.get().getConnection();
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
