// Stand-in for the host platform's closed-callback event: the action and what the closed form returned.
package kd.bos.form.events;

public class ClosedCallBackEvent {

    private final Object source;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.source = source;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getSource() {
        return source;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
