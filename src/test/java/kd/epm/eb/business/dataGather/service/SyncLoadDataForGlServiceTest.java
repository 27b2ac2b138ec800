/*
 * Tests GL balance gathering into middle-table rows. Each test saves gl_balance rows and passes
 * one BalanceQueryParam per query to the GL data query service. The service maps the GL period id
 * to an EB period number and the GL account id to an account number. Results are flattened into
 * sorted org/account/period/amount strings so that row order does not matter.
 */
package kd.epm.eb.business.dataGather.service;

import static kd.epm.eb.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;
import org.junit.jupiter.api.Test;

class SyncLoadDataForGlServiceTest {

    /**
     * The balance lands in endlocal, which comes back as the gathered amount.
     */
    private static void balance(long org, long period, long account, String amount) {
        save("gl_balance", "org", org, "period", period, "account", account, "endlocal", new BigDecimal(amount));
    }

    private static BalanceQueryParam param(long period, long... orgIds) {
        BalanceQueryParam param = new BalanceQueryParam();
        param.setPeriodId(period);
        param.setOrgIds(orgIds);
        return param;
    }

    private static String gather(List<BalanceQueryParam> params) {
        DataGatherCollectScheme collect = new DataGatherCollectScheme();
        // GL periods 901 and 902 map to FY2024.M01 and FY2024.M02.
        collect.getGlGather().getEbGLYearPeriodMap().putAll(Map.of(901L, "FY2024.M01", 902L, "FY2024.M02"));
        // Only account 11 is mapped (to 6001), so balances on any other account produce no row.
        List<DataGatherMiddleTable> rows = DataGatherGLDATAQueryService.getInstance().queryGLData(new DataGatherExecuteScheme(),
                collect, params, Map.of(11L, "6001"), new DataGatherHandCallParam());
        // A null result from the service stays null here, which lets the empty-parameter case be
        // asserted directly.
        return rows == null ? null : rows.stream().map(r -> r.getOrgId() + "/" + r.getAccount() + "/" + r.getPeriod() + "/"
                + r.getAmount().stripTrailingZeros().toPlainString()).sorted().collect(Collectors.joining(","));
    }

    @Test
    void balancesOfEveryOrgChunkBecomeMiddleTableRows() {
        for (long org = 1; org <= 5; org++) {
            balance(org, 901L, 11L, "1.5");
        }
        // Account 99 has no mapping, so its balance of 3 must be left out.
        balance(1L, 901L, 99L, "3");
        int splitSize = GlobalVar.splitSize.get();
        // With a split size of 2, the five orgs are queried in chunks {1,2}, {3,4} and {5}; all
        // five rows must still come back. The old value is restored in finally.
        GlobalVar.splitSize.set(2);
        try {
            assertEquals("1/6001/FY2024.M01/1.5,2/6001/FY2024.M01/1.5,3/6001/FY2024.M01/1.5,4/6001/FY2024.M01/1.5,5/6001/FY2024.M01/1.5",
                    gather(List.of(param(901L, 1, 2, 3, 4, 5))));
        } finally {
            GlobalVar.splitSize.set(splitSize);
        }
        // An empty parameter list yields null rather than an empty row list.
        assertNull(gather(List.of()));
    }

    @Test
    void paramsOfTheSamePeriodEachQueryTheirOwnOrgs() {
        balance(7L, 902L, 11L, "9");
        balance(8L, 902L, 11L, "4");
        // Two params for the same period must not merge: org 7 gives 9 and org 8 gives 4, each
        // from its own query.
        assertEquals("7/6001/FY2024.M02/9,8/6001/FY2024.M02/4", gather(List.of(param(902L, 7), param(902L, 8))));
    }
}
