// Stand-in for the host OLAP server's command.
// Runs a select, save or compute on the connection's cube.
package kd.bos.olap.dataSources;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Each call first needs an open connection and info of the matching type, and throws otherwise. It
 * then logs before the cube is read, written or computed.
 */
public class OlapCommand {

    private static final Log log = LogFactory.getLog(OlapCommand.class);

    private final OlapConnection connection;
    private final CommandInfo info;

    public OlapCommand(OlapConnection connection, CommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    public OlapDataReader ExecuteReader() {
        check(SelectCommandInfo.class);
        return new OlapDataReader(OlapServer.select(connection.getCube(), (SelectCommandInfo) info));
    }

    public OlapDataWriter CreateWriter() {
        check(SaveCommandInfo.class);
        return new OlapDataWriter(connection, (SaveCommandInfo) info);
    }

    public void executeCompute() {
        check(ComputingCommandInfo.class);
        OlapServer.compute(connection.getCube(), (ComputingCommandInfo) info);
    }

    private void check(Class<? extends CommandInfo> type) {
        checkOpen(connection);
        if (!type.isInstance(info)) {
            throw new IllegalArgumentException("olap command needs a " + type.getSimpleName());
        }
        log.info("olap " + type.getSimpleName() + " on " + connection + (info.getTraceInfo() == null ? "" : " trace " + info.getTraceInfo()));
    }

    static void checkOpen(OlapConnection connection) {
        if (!connection.isOpen()) {
            throw new IllegalStateException("olap connection is not open: " + connection);
        }
    }
}
