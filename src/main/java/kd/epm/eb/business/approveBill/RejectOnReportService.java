package kd.epm.eb.business.approveBill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Approval bills raised again from a bill that was rejected on its reports.
 */
public class RejectOnReportService {

    private static final RejectOnReportService INSTANCE = new RejectOnReportService();

    public static RejectOnReportService getInstance() {
        return INSTANCE;
    }

    private RejectOnReportService() {
    }

    /** Bill id to the number of the bill it was raised from; bills with no source are absent. */
    public Map<Long, String> getSrcBillNo(Set<Long> billIds) {
        Map<Long, String> srcBillNos = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", billIds);
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "id,srcbill.billno", filter.toArray())) {
            String srcBillNo = bill.getString("srcbill.billno");
            if (StringUtils.isNotEmpty(srcBillNo)) {
                srcBillNos.put(bill.getLong("id"), srcBillNo);
            }
        }
        return srcBillNos;
    }
}
