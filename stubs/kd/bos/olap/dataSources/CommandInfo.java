// Stand-in for the host OLAP server's command description base.
// The trace info sent with a command.
package kd.bos.olap.dataSources;

public abstract class CommandInfo {

    private String traceInfo;

    public String getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(String traceInfo) {
        this.traceInfo = traceInfo;
    }
}
