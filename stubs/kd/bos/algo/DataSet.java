// Stand-in for the host platform's query result set, over rows already read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();
    private int position;
    private final RowMeta rowMeta;

    /** The rows' field names are kept in lower case, as Row looks them up. */
    public DataSet(List<Map<String, Object>> rows) {
        String[] fieldNames = new String[0];
        for (Map<String, Object> row : rows) {
            Map<String, Object> lower = new LinkedHashMap<>();
            row.forEach((key, value) -> lower.put(key.toLowerCase(), value));
            if (this.rows.isEmpty()) {
                fieldNames = lower.keySet().toArray(new String[0]);
            }
            this.rows.add(new Row(lower));
        }
        rowMeta = new RowMeta(fieldNames);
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

    @Override
    public void close() {
    }
}
