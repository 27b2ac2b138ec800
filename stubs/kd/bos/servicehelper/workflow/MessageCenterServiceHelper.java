// Stand-in for the host platform's message centre: keeps every sent message, in order, for readers.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    /** Sends the message and gives back its id in the message centre. */
    public static Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        return (long) SENT.size();
    }

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
