// Stand-in for the general ledger's balance service (fi/gl BalanceService), over gl_balance rows in the store.
package kd.fi.gl.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceService {

    /** The balance rows of the query's period and orgs, as a JSON array of objects. */
    public String getBalance(String queryParam) {
        JSONObject param = JSON.parseObject(queryParam);
        QFilter filter = new QFilter("period", "=", param.getLong("periodId"));
        filter.and("org", "in", param.getJSONArray("orgIds").toJavaList(Long.class));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject balance : QueryServiceHelper.query("gl_balance", "org,period,account,endlocal", filter.toArray(), "id")) {
            rows.add(balance.getValues());
        }
        return JSON.toJSONString(rows);
    }
}
