// Stand-in for the host platform's transaction handle over the store's H2 connection.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final boolean outermost;

    TXHandle(boolean outermost) {
        this.outermost = outermost;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end(outermost);
    }
}
