package kd.epm.eb.business.approvetype;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ApproveUtils {

    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    private ApproveUtils() {
    }

    /**
     * Bill id to the names of the users whose workflow task on the bill is pending (wf_task,
     * business key = bill id), joined with ",".
     */
    public Map<String, String> getNextAuditor(Set<String> billIds) {
        Map<String, String> auditors = new HashMap<>(16);
        QFilter filter = new QFilter("businesskey", "in", billIds);
        for (DynamicObject task : QueryServiceHelper.query("wf_task", "businesskey,assignee.name", filter.toArray(), "id")) {
            String name = task.getString("assignee.name");
            if (StringUtils.isNotEmpty(name)) {
                auditors.merge(task.getString("businesskey"), name, (a, b) -> a + "," + b);
            }
        }
        return auditors;
    }

    /**
     * Report process id to the description given when it was last submitted for approval
     * (eb_approvebill entries; the latest bill with a description wins).
     */
    public Map<Long, String> getApproveDescMap(Set<Long> reportIds) {
        Map<Long, String> descMap = new HashMap<>(16);
        QFilter filter = new QFilter("entryentity.reportprocess", "in", reportIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_approvebill",
                "id,entryentity.reportprocess.id,entryentity.description", filter.toArray(), "id")) {
            String desc = row.getString("entryentity.description");
            if (StringUtils.isNotEmpty(desc)) {
                descMap.put(row.getLong("entryentity.reportprocess.id"), desc);
            }
        }
        return descMap;
    }
}
