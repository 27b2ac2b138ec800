// Stand-in for the host platform's request context: the current user and a trace id.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    /**
     * One context for all threads; the host keeps one per request thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
