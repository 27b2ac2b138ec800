/*
 * Tests the task reminder helper, which sends one message-center message per TaskMessageInfo and
 * stores one record per entry. The second constructor argument is the receiver (2 and 3), and the
 * third is the message text.
 */
package kd.epm.eb.business.taskmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.taskmessage.TaskMessageInfo;
import org.junit.jupiter.api.Test;

class TaskMessageRemindHelperTest {

    private final List<TaskMessageInfo> infos = List.of(new TaskMessageInfo(1L, 2L, "填报提醒"), new TaskMessageInfo(1L, 3L, "审核提醒"));

    @Test
    void sendsOneMessagePerEntry() {
        // The count before the call limits the check to the two messages this call sends, which
        // arrive in entry order.
        int before = MessageCenterServiceHelper.getSentMessages().size();
        TaskMessageRemindHelper.sendMessage(infos);
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages().subList(before, before + 2);
        assertEquals(List.of(3L), sent.get(1).getUserIds());
        assertEquals("审核提醒", sent.get(1).getMessageContent());
        assertEquals("eb_task_msg_reminder", sent.get(0).getEntityNumber());
    }

    @Test
    void storesOneRecordPerMessageOnlyWithADate() {
        Date judgeTime = new Date();
        TaskMessageRemindHelper.storeMessageRemindRecord(901L, judgeTime, infos);
        // The call with a null date stores nothing, so the two rows come only from the first call.
        TaskMessageRemindHelper.storeMessageRemindRecord(901L, null, infos);
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_taskmessage_record", "receiver,message,receivedate",
                new QFilter("model", "=", 901L).toArray(), "receiver");
        assertEquals(2, rows.size());
        assertEquals(3L, rows.get(1).getLong("receiver"));
        assertEquals(judgeTime, rows.get(1).getDate("receivedate"));
    }
}
