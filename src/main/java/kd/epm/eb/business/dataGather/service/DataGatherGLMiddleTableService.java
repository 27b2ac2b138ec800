package kd.epm.eb.business.dataGather.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * Turns general-ledger balance rows into middle-table rows.
 */
public class DataGatherGLMiddleTableService {

    private static final DataGatherGLMiddleTableService INSTANCE = new DataGatherGLMiddleTableService();

    public static DataGatherGLMiddleTableService getInstance() {
        return INSTANCE;
    }

    private DataGatherGLMiddleTableService() {
    }

    /**
     * One middle-table row per balance row (org, account, period, endlocal) whose account is one
     * of the table's accounts (account id to number); the ledger period becomes the budget period
     * that the collect scheme maps it to.
     */
    public List<DataGatherMiddleTable> assemblyData(DataGatherExecuteScheme executeScheme, DataGatherCollectScheme collectScheme,
            List<Map<String, Object>> glDatas, Map<Long, String> tableAccounts, BalanceQueryParam queryParam,
            DataGatherHandCallParam param) {
        List<DataGatherMiddleTable> rows = new ArrayList<>(DataGatherCommon.initSize);
        if (glDatas == null) {
            return rows;
        }
        Map<Long, String> periodMap = collectScheme.getGlGather().getEbGLYearPeriodMap();
        for (Map<String, Object> glData : glDatas) {
            String account = tableAccounts.get(IDUtils.toLong(glData.get("account")));
            if (account == null) {
                continue;
            }
            DataGatherMiddleTable row = new DataGatherMiddleTable();
            row.setOrgId(IDUtils.toLong(glData.get("org")));
            row.setAccount(account);
            row.setPeriod(periodMap.get(IDUtils.toLong(glData.get("period"))));
            Object amount = glData.get("endlocal");
            row.setAmount(amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString()));
            rows.add(row);
        }
        return rows;
    }
}
