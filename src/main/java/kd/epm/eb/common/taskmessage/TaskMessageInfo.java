/*
 * Serializable value holding one message's sender id, receiver id and text, all set only through
 * the constructor.
 */
package kd.epm.eb.common.taskmessage;

import java.io.Serializable;

/**
 * 一条任务消息提醒：发送人、接收人与内容
 */
public class TaskMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long senderId;
    private Long receiverId;
    private String messageContent;

    /**
     * No value is checked, so any of them may be null.
     */
    public TaskMessageInfo(Long senderId, Long receiverId, String messageContent) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.messageContent = messageContent;
    }

    public Long getSenderId() {
        return senderId;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public String getMessageContent() {
        return messageContent;
    }
}
