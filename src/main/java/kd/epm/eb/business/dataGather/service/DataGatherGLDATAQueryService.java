package kd.epm.eb.business.dataGather.service;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * Gathers general-ledger balances for a collect scheme into middle-table rows.
 */
public class DataGatherGLDATAQueryService {

    private static final DataGatherGLDATAQueryService INSTANCE = new DataGatherGLDATAQueryService();

    public static DataGatherGLDATAQueryService getInstance() {
        return INSTANCE;
    }

    private DataGatherGLDATAQueryService() {
    }

    /** The middle-table rows of the given balance queries, or null when there is none. */
    public List<DataGatherMiddleTable> queryGLData(DataGatherExecuteScheme executeScheme, DataGatherCollectScheme collectScheme,
            List<BalanceQueryParam> balanceQueryParams, Map<Long, String> tableAccounts, DataGatherHandCallParam param) {
        return SyncLoadDataForGlService.getInstance().doQueryGLDataAndAssembly(executeScheme, collectScheme,
                balanceQueryParams, tableAccounts, param);
    }
}
