// Stand-in for the host platform's query result set, over rows already read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();
    private int position;
    private final RowMeta rowMeta;

    public DataSet(List<Map<String, Object>> rows) {
        rowMeta = new RowMeta(rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]));
        for (Map<String, Object> row : rows) {
            this.rows.add(new Row(row));
        }
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(position++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The result's fields; a result without rows has none here. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet copy() {
        DataSet copy = new DataSet(List.of());
        copy.rows.addAll(rows);
        return copy;
    }

    @Override
    public void close() {
    }
}
