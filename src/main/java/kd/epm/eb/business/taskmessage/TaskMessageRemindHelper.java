/*
 * Turns task reminder entries into message-center notifications and, separately, saves the same
 * entries as records of entity eb_taskmessage_record. sendMessage and storeMessageRemindRecord
 * share no state and can be called in either order. Both return early on empty input.
 */
package kd.epm.eb.business.taskmessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.taskmessage.TaskMessageInfo;
import kd.epm.eb.common.utils.CollectionUtils;

public class TaskMessageRemindHelper {

    private static final Log logger = LogFactory.getLog(TaskMessageRemindHelper.class);

    /**
     * 批量发送消息提醒
     * @param taskMessageInfoList 消息提醒列表
     */
    public static void sendMessage(Collection<TaskMessageInfo> taskMessageInfoList){
        if(CollectionUtils.isEmpty(taskMessageInfoList)){
            logger.info("messageInfoList is empty.");
            return;
        }
        // The localized title is resolved once and shared by every message in the batch.
        LocaleString title = ResManager.getLocaleString("任务消息提醒","TaskMessageRemindHelper_1","epm-eb-business");
        for(TaskMessageInfo taskMessage : taskMessageInfoList){
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setMessageTitle(title);
            messageInfo.setSenderId(taskMessage.getSenderId());
            // Each entry goes to exactly one receiver, so n entries produce n separate sendMessage
            // calls rather than one message with many recipients.
            messageInfo.setUserIds(Collections.singletonList(taskMessage.getReceiverId()));
            messageInfo.setMessageContent(taskMessage.getMessageContent());
            messageInfo.setType("message");
            messageInfo.setEntityNumber("eb_task_msg_reminder");
            messageInfo.setPubaccNumber("systempubacc");
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
        logger.info(String.format("SendMessages size : %s.", taskMessageInfoList.size()));
    }

    /**
     * Builds one record per entry, all stamped with the same modelId and with judgeTime as the
     * receive date, and saves them in a single call. A null judgeTime skips saving even when
     * entries exist.
     */
    public static void storeMessageRemindRecord(Long modelId, Date judgeTime, List<TaskMessageInfo> messageInfoList){
        if(judgeTime == null || CollectionUtils.isEmpty(messageInfoList)){
            logger.info("messageInfoList is empty.");
            return;
        }
        List<DynamicObject> objects = new ArrayList<>(messageInfoList.size());
        for(TaskMessageInfo taskMessageInfo : messageInfoList){
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_taskmessage_record");
            object.set("model", modelId);
            object.set("sender", taskMessageInfo.getSenderId());
            object.set("receiver", taskMessageInfo.getReceiverId());
            object.set("message", taskMessageInfo.getMessageContent());
            object.set("receivedate", judgeTime);
            objects.add(object);
        }
        // The logged count is the length of the array returned by save.
        Object[] save = SaveServiceHelper.save(objects.toArray(new DynamicObject[]{}));
        logger.info(String.format("SendMessages size : %s.", save.length));
    }

}
