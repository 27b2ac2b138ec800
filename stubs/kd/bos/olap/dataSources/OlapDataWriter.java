// Stand-in for the host OLAP server's writer.
// Keeps the rows it is given and sends them to the cube on flush.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class OlapDataWriter {

    private final OlapConnection connection;
    private final SaveCommandInfo info;
    private final List<Object[]> rows = new ArrayList<>();

    OlapDataWriter(OlapConnection connection, SaveCommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    /** Takes a copy of the row, so the caller may reuse its array and value pair. */
    public void setValues(Object[] values) {
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = values[i] instanceof ValuePair ? ((ValuePair) values[i]).getCurrentValue() : values[i];
        }
        rows.add(row);
    }

    public void flush() {
        OlapCommand.checkOpen(connection);
        OlapServer.save(connection.getCube(), info, rows);
        rows.clear();
    }
}
