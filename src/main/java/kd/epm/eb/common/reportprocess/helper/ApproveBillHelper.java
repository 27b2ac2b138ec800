/*
 * Groups approval bills under their main bill using a single query on eb_approvebill. The query
 * returns one row per bill entry. Rows are folded into one ApproveBillInfo per bill id, which
 * collects its template ids, and each bill is then filed under its main bill id.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

public class ApproveBillHelper {

    /**
     * The sub bills split from each main bill (eb_approvebill.mainbill), with the templates of
     * their report processes; with containsMainBill the main bill itself is listed too.
     */
    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> mainBillIds, boolean containsMainBill) {
        QFilter filter = new QFilter("mainbill", "in", mainBillIds);
        // Widens the filter with OR so that the main bills' own rows come back too.
        if (containsMainBill) {
            filter.or(new QFilter("id", "in", mainBillIds));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_approvebill",
                "id,billno,mainbill,entryentity.reportprocess.template.id", filter.toArray(), "billno");
        // The linked map keeps the billno order of the query, so bills in each group stay in that
        // order.
        Map<Long, ApproveBillInfo> bills = new LinkedHashMap<>(16);
        Map<Long, Long> mainBills = new HashMap<>(16);
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            // Several rows share one bill id, one per entry, so the bill is created once and its
            // templates accumulate across rows.
            ApproveBillInfo bill = bills.computeIfAbsent(id, k -> new ApproveBillInfo(k));
            bill.getTemplates().add(row.getLong("entryentity.reportprocess.template.id"));
            // A bill whose own id was requested is a main bill and is filed under itself; any
            // other bill is filed under its mainbill field. Example: for ids {10}, row 10 maps to
            // 10, and row 11 with mainbill 10 also maps to 10.
            mainBills.put(id, mainBillIds.contains(id) ? id : row.getLong("mainbill"));
        }
        Map<Long, List<ApproveBillInfo>> result = new HashMap<>(16);
        for (ApproveBillInfo bill : bills.values()) {
            result.computeIfAbsent(mainBills.get(bill.getId()), k -> new ArrayList<>(16)).add(bill);
        }
        return result;
    }
}
