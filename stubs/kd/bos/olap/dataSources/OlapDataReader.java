// Stand-in for the host OLAP server's result reader.
// Steps through the selected rows.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows;
    private int index = -1;
    private boolean closed;

    OlapDataReader(List<Object[]> rows) {
        this.rows = rows;
    }

    public boolean next() {
        if (closed) {
            throw new IllegalStateException("olap reader is closed.");
        }
        index++;
        return index < rows.size();
    }

    /** Copies the current row (measures first, then members) into the given array. */
    public void getValues(Object[] values) {
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
    }

    @Override
    public void close() {
        closed = true;
    }
}
