/*
 * Tests the individual checks of AdjustBillValidatorImpl. Each check takes the bill, a set of
 * failed bill numbers and a list of tips; on failure it returns false and appends its tip. The
 * checks share bill B1 and one tips list within a test, so later asserts index past the tips of
 * earlier checks. Bill B1 has E1 rows of 100 and −99.9 and an E2 row of 5, all in FY2023.M01.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.adjust.validator.AdjustBillValidatorImpl;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.BasicData;
import org.junit.jupiter.api.Test;

class AdjustBillValidatorTest {

    private final AdjustFixture fx = new AdjustFixture();
    private final AdjustBillValidatorImpl validator = AdjustBillValidatorImpl.getInstance();
    /**
     * JUnit's default lifecycle makes a new instance for each test method, so these collections
     * and the fixture start fresh in every test.
     */
    private final Set<String> billNos = new HashSet<>();
    private final List<String> tips = new ArrayList<>();
    private final AdjustBill bill = fx.savedBill("B1", new Object[][]{{"E1", "A1", "PJ1", 100}, {"E1", "A1", "PJ1", -99.9}, {"E2", "A1", "PJNone", 5}}, "FY2023.M01");

    @Test
    void checksViewMembersAndRepeatedCombinations() {
        // A dimension view whose only member is E1. The business model's Entity mapping points to
        // it in the next steps.
        DynamicObject view = Rows.saveWithRow("epm_dimensionview", "entryentity", new Object[]{"member", fx.id("E1")}, "model", fx.model, "dimension", fx.dims.get("Entity"));
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(fx.bizModel, "eb_businessmodel");
        DynamicObject mapping = bizModel.getDynamicObjectCollection("entryentity").addNew();
        mapping.set("dimension", fx.dims.get("Entity"));
        mapping.set("view", view.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{bizModel});

        assertFalse(validator.validateDimView(bill, billNos, tips));
        // Row 3 has E2, which is not in the view, so it is reported.
        assertEquals(List.of("单据（B1）第3行分录：预算组织[E2-name]不是当前默认视图的成员。\n"), tips);
        assertEquals(Set.of("B1"), billNos);
        // On this type‑1 bill the check passes, although rows 1 and 2 share entity, account,
        // Project and period.
        assertTrue(validator.validateRowDimSame(bill, billNos, tips, true));
        // a combination repeated on another period is no repeat
        BasicData period = bill.getDetailList().get(1).getBudgetPeriod();
        // Row 2 moves to M02. It is restored afterwards so the group checks below see the shared
        // period again.
        bill.getDetailList().get(1).setBudgetPeriod(new BasicData(fx.id("FY2023.M02"), "FY2023.M02", "FY2023.M02-name"));
        assertTrue(validator.validateRowDimSame(bill, billNos, tips, false));
        bill.getDetailList().get(1).setBudgetPeriod(period);
        // a transfer bill may repeat a combination in different groups only
        bill.setBillType("2");
        bill.getDetailList().get(0).setGroupNum("g1");
        bill.getDetailList().get(1).setGroupNum("g2");
        assertTrue(validator.validateRowDimSame(bill, billNos, tips, true));
        bill.getDetailList().get(1).setGroupNum("g1");
        assertFalse(validator.validateRowDimSame(bill, billNos, tips, true));
        // Index 1, because tip 0 came from the view check.
        assertEquals("单据（B1）调剂组号：g1，存在相同的维度组合。", tips.get(1));
    }

    @Test
    void refusesCellsUnderAnEnabledRuleOrALockAndPendingBills() {
        // An enabled business rule on dataset and model whose range covers Entity member E2. Row 3
        // (E2) falls under it.
        Rows.saveWithRow("eb_bizrule", "rangeentry", new Object[]{"dimension", "Entity", "member", "E2", "range", 1},
                "model", fx.model, "dataset", fx.dataset, "number", "R1", "enable", true);
        assertFalse(validator.validateDimRule(bill, billNos, tips, "EntityInput"));
        assertTrue(tips.get(0).startsWith("调整单【B1】分录\n第3行：预算期间“FY2023.M01-name”、组织“E2-name”"), tips.get(0));
        assertTrue(tips.get(0).endsWith("，存在启用的业务规则，不允许进行调整。\n"), tips.get(0));

        Rows.saveWithRow("bgmd_datalockcase", "entryentity", new Object[]{"dimension", "Entity", "member", "E2"}, "model", fx.model, "bizmodel", fx.bizModel);
        assertFalse(validator.validateDimLock(bill, billNos, tips, "EntityInput"));
        // The tip spells out the locked cell as dimension=member pairs in the order shown.
        assertEquals("提交失败，当前数据Entity=E2,BudgetPeriod=FY2023.M01,Version=V1,DataType=Budget,AuditTrail=EntityInput为已锁定数据。", tips.get(1));

        // A second bill on E2. Status B makes it a pending bill that the next checks find.
        AdjustBill pending = fx.savedBill("B2", new Object[][]{{"E2", "A1", "PJNone", 7}}, "FY2023.M01");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pending.getId(), "bgm_adjustbill");
        stored.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // The last argument decides the outcome: false passes and true fails with the pending-bill
        // tip.
        assertTrue(validator.validateOnOrderBill(bill, billNos, tips, Set.of(), false));
        assertFalse(validator.validateOnOrderBill(bill, billNos, tips, Set.of(), true));
        assertTrue(tips.get(2).endsWith("已存在未审核的“调整单”“B2”，请等待单据处理完成后再提交。\n"), tips.get(2));
    }

    @Test
    void checksRollingPeriodsAndGroupBalance() {
        assertTrue(validator.validateDataTypeAndPeriod(bill, billNos, tips));
        // Builds the DataType chain DataType > RollBudget > FY2023.M02_R. Each member call returns
        // the new member, which becomes the parent of the next one.
        fx.member("DataType", "FY2023.M02_R", fx.member("DataType", "RollBudget", fx.member("DataType", "DataType", null)));
        bill.setDataType(new BasicData(fx.id("FY2023.M02_R"), "FY2023.M02_R", "rolling"));
        // With a data type whose number has the prefix FY2023.M02, the bill's M01 period comes too
        // early.
        assertFalse(validator.validateDataTypeAndPeriod(bill, billNos, tips));
        assertTrue(tips.get(0).endsWith("数据类型的内码前缀为：FY2023.M02，预算期间需大于等于FY2023.M02。"), tips.get(0));

        BigDecimal tolerance = new BigDecimal("0.01");
        // Type 1 has no groups, so the group balance check passes.
        assertTrue(validator.validateAdjustGroupBalance(bill, billNos, tips, tolerance));
        bill.setBillType("2");
        bill.getDetailList().forEach(detail -> detail.setGroupNum("g1"));
        // Rows 1 and 2 form g1 and sum to 100 − 99.9 = 0.1, above the 0.01 tolerance. Row 3 forms
        // g2 and is set to 0 so it balances.
        bill.getDetailList().get(2).setGroupNum("g2");
        bill.getDetailList().get(2).setAdjustData(BigDecimal.ZERO);
        assertFalse(validator.validateAdjustGroupBalance(bill, billNos, tips, tolerance));
        assertEquals("单据（B1）提交失败，第g1组数据调整不平衡。", tips.get(1));
        bill.getDetailList().get(1).setAdjustData(new BigDecimal("-99.995"));
        // g1 now sums to 100 − 99.995 = 0.005, within the 0.01 tolerance, so the bill passes.
        assertTrue(validator.validateAdjustGroupBalance(bill, billNos, tips, tolerance));
    }
}
