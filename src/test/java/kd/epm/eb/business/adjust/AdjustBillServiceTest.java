/*
 * Tests OverallAdjustBillServiceImpl through the instance AdjustHelper returns for the overall
 * bill type. Bills come from AdjustFixture.savedBill. Posting on audit and reversing on unaudit
 * are checked at the EntityInput audit trail, and occupying on submit and releasing on unsubmit at
 * BudgetOccupation. The cells helper reads the cube back after each write. Two more things are
 * checked: compare data grouped by dimension combination, and the budget balances queried for it,
 * which follow the control parameter setting.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.epm.eb.Rows;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillServiceImpl;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import org.junit.jupiter.api.Test;

class AdjustBillServiceTest {

    private final AdjustFixture fx = new AdjustFixture();
    private final IAdjustBillService service = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);

    /**
     * Queries the fixture's cube for entities E1 and E2 at one audit trail and keys the amounts by
     * entity number. stripTrailingZeros makes, for example, 50.00 compare as "50". An entity with
     * no cell is absent from the map. Two cells of the same entity would overwrite each other.
     */
    private Map<String, String> cells(String auditTrail) {
        Map<String, String> cells = new TreeMap<>();
        for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(fx.model, fx.dataset,
                Map.of("Entity", Set.of("E1", "E2"), "AuditTrail", Set.of(auditTrail))))) {
            cells.put(cell.getMemberMap().get("Entity"), ((BigDecimal) cell.getValue()).stripTrailingZeros().toPlainString());
        }
        return cells;
    }

    @Test
    void postsOnAuditReversesOnUnauditAndReadsEachRowsBaseBudget() {
        assertSame(OverallAdjustBillServiceImpl.getInstance(), service);
        // The two E1 rows share one combination and net 80 − 30 = 50. The E2 row adds 10.
        AdjustBill bill = fx.savedBill("B1", new Object[][]{{"E1", "A1", "PJ1", 80}, {"E1", "A1", "PJ1", -30}, {"E2", "A1", "PJNone", 10}}, "FY2023.M01");
        service.saveBudgetData2Olap(bill, true);
        assertEquals(Map.of("E1", "50", "E2", "10"), cells("EntityInput"));
        // each row: the cube's base plus the earlier rows of the same combination
        Map<Integer, List<String>> rows = service.getRowBudgetData(bill).values().stream().collect(Collectors.toMap(list -> list.get(0).getKey(),
                list -> list.stream().map(p -> p.getValue().stripTrailingZeros().toPlainString()).toList()));
        // Row 0 reads the cube's 50. Row 1 reads 50 + 80 = 130, because row 0 comes before it. Row
        // 2 is alone in its combination and reads 10.
        assertEquals(Map.of(0, List.of("50", "130"), 2, List.of("10")), rows);

        service.saveBudgetData2Olap(bill, false);
        // Unaudit writes the opposite amounts, so the cells remain but hold 0.
        assertEquals(Map.of("E1", "0", "E2", "0"), cells("EntityInput"));
        bill.setDetailList(List.of());
        // With no details there is nothing to read, and the map is empty.
        assertTrue(service.getRowBudgetData(bill).isEmpty());
    }

    @Test
    void occupiesTheNetReductionOnSubmitAndReleasesItOnUnsubmit() {
        // E1 has two reductions, −30 and −20. E2 has an increase of 10.
        AdjustBill bill = fx.savedBill("B2", new Object[][]{{"E1", "A1", "PJ1", -30}, {"E1", "A1", "PJ1", -20}, {"E2", "A1", "PJNone", 10}}, "FY2023.M01");
        service.saveOccupyData2Olap(bill, true);
        // Only the reductions are occupied: −30 − 20 = −50 on E1. E2 has no BudgetOccupation cell
        // at all.
        assertEquals(Map.of("E1", "-50"), cells("BudgetOccupation"));
        // The release works from the submit values, so they are set to the adjustments that were
        // occupied. The release then returns E1 exactly to 0.
        bill.getDetailList().forEach(detail -> detail.setSubmitValue(detail.getAdjustData()));
        service.saveOccupyData2Olap(bill, false);
        assertEquals(Map.of("E1", "0"), cells("BudgetOccupation"));
    }

    @Test
    void comparesRowsByCombinationAndQueriesTheirBalances() {
        AdjustBill bill = fx.savedBill("B3", new Object[][]{{"E1", "A1", "PJ1", -10}, {"E1", "A1", "PJ1", -5}, {"E2", "A1", "PJNone", 10}, {"E2", "A1", "PJNone", -5}}, "FY2023.M01");
        bill.getDetailList().forEach(detail -> detail.setSubmitValue(detail.getAdjustData()));
        Map<Integer, String> submitValues = service.getCompareDataList(bill).stream()
                .collect(Collectors.toMap(pojo -> pojo.getRow(), pojo -> pojo.getSubmitValue().stripTrailingZeros().toPlainString()));
        // Both E1 rows get −10 − 5 = −15, the sum over their combination. The E2 rows, which net
        // +5, both get 0.
        assertEquals(Map.of(0, "-15", 1, "-15", 2, "0", 3, "0"), submitValues);
        assertFalse(OverallAdjustBillServiceImpl.getInstance().isShowIC(null));
        assertFalse(OverallAdjustBillServiceImpl.getInstance().isShowIC(bill));

        // the balances are read at the audit trail that the bill reads its budget from
        fx.member("AuditTrail", "ATShow", null);
        // A control setting for bill type 1. It names ATShow as the audit trail to show balances
        // at, and turns on the internal company flag that isShowIC reads at the end of this test.
        Rows.saveWithRow("eb_controlparamsetting", "adjustentry", new Object[]{"billtype", "1", "audittrailshow", "ATShow", "internalcompany", true}, "model", fx.model);
        // One balance comes back for each of the four compare rows.
        List<IBudgetBalance> balances = List.copyOf(service.queryBudgetBalance(bill, service.getCompareDataList(bill)));
        assertEquals(4, balances.size());
        assertEquals("ATShow", balances.get(0).getMember(true, "AuditTrail").getNumber());
        // a balance matches the compare data of its own row only
        List<CompareDataPojo> pojos = service.getCompareDataList(bill);
        // The custom dimension info of the fixture's model and business model, which
        // isDimMemberSame needs in order to compare the Project member.
        DynamicInfoCollection customDims = AdjustHelper.buildCustomDimInfo(fx.model, fx.bizModel);
        assertEquals(Set.of("E1"), pojos.stream().filter(pojo -> AdjustHelper.isDimMemberSame(balances.get(0), pojo, customDims))
                .map(CompareDataPojo::getOrgnumber).collect(Collectors.toSet()));
        assertTrue(OverallAdjustBillServiceImpl.getInstance().isShowIC(bill));
    }
}
