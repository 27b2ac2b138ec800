// Stand-in for the host platform's message-centre message.
package kd.bos.workflow.engine.msg.info;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private LocaleString messageTitle;
    private Long senderId;
    private List<Long> userIds;
    private String messageContent;
    private String type;
    private String entityNumber;
    private String pubaccNumber;

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }
}
