package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.validator.AdjustBillValidatorImpl;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.BasicData;
import org.junit.jupiter.api.Test;

class AdjustBillValidatorTest {

    private final AdjustFixture fx = new AdjustFixture();
    private final AdjustBillValidatorImpl validator = AdjustBillValidatorImpl.getInstance();
    private final Set<String> billNos = new HashSet<>();
    private final List<String> tips = new ArrayList<>();

    private AdjustBill twoRowsOfE1AndOneOfE2(String billNo) {
        return fx.savedBill(billNo, new Object[][]{{"E1", "A1", "PJ1", 100}, {"E1", "A1", "PJ1", -99.9}, {"E2", "A1", "PJNone", 5}}, "FY2023.M01");
    }

    @Test
    void checksViewMembersAndRepeatedCombinations() {
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("epm_dimensionview");
        view.set("model", fx.model);
        view.set("dimension", fx.dims.get("Entity"));
        view.getDynamicObjectCollection("entryentity").addNew().set("member", fx.id("E1"));
        SaveServiceHelper.save(new DynamicObject[]{view});
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(fx.bizModel, "eb_businessmodel");
        DynamicObject mapping = bizModel.getDynamicObjectCollection("entryentity").addNew();
        mapping.set("dimension", fx.dims.get("Entity"));
        mapping.set("view", view.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{bizModel});

        AdjustBill bill = twoRowsOfE1AndOneOfE2("B1");
        assertFalse(validator.validateDimView(bill, billNos, tips));
        assertEquals(List.of("单据（B1）第3行分录：预算组织[E2-name]不是当前默认视图的成员。\n"), tips);
        assertFalse(validator.validateRowDimSame(bill, billNos, tips, false));
        assertEquals("单据（B1）第1、2行分录，存在相同的维度组合。", tips.get(1));
        assertEquals(Set.of("B1"), billNos);
        assertTrue(validator.validateRowDimSame(bill, billNos, tips, true));
        // a transfer bill may repeat a combination only in different groups
        bill.setBillType("2");
        bill.getDetailList().get(0).setGroupNum("g1");
        bill.getDetailList().get(1).setGroupNum("g2");
        assertTrue(validator.validateRowDimSame(bill, billNos, tips, true));
        bill.getDetailList().get(1).setGroupNum("g1");
        assertFalse(validator.validateRowDimSame(bill, billNos, tips, true));
        assertEquals("单据（B1）调剂组号：g1，存在相同的维度组合。", tips.get(2));
    }

    @Test
    void refusesCellsUnderAnEnabledRuleOrALockAndPendingBills() {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("eb_bizrule");
        rule.set("model", fx.model);
        rule.set("dataset", fx.dataset);
        rule.set("number", "R1");
        rule.set("enable", true);
        DynamicObject range = rule.getDynamicObjectCollection("rangeentry").addNew();
        range.set("dimension", "Entity");
        range.set("member", "E2");
        range.set("range", 1);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        AdjustBill bill = twoRowsOfE1AndOneOfE2("B1");
        assertFalse(validator.validateDimRule(bill, billNos, tips, "EntityInput"));
        assertEquals("调整单【B1】分录\n第3行：预算期间“FY2023.M01-name”、组织“E2-name”、科目“A1-name”、度量“M1-name”、自定义维度组合“PJNone-name”，"
                + "存在启用的业务规则，不允许进行调整。\n", tips.get(0));

        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
        lock.set("model", fx.model);
        lock.set("bizmodel", fx.bizModel);
        DynamicObject locked = lock.getDynamicObjectCollection("entryentity").addNew();
        locked.set("dimension", "Entity");
        locked.set("member", "E2");
        SaveServiceHelper.save(new DynamicObject[]{lock});
        assertFalse(validator.validateDimLock(bill, billNos, tips, "EntityInput"));
        assertEquals("提交失败，当前数据Entity=E2,BudgetPeriod=FY2023.M01,Version=V1,DataType=Budget,AuditTrail=EntityInput为已锁定数据。", tips.get(1));

        AdjustBill pending = fx.savedBill("B2", new Object[][]{{"E2", "A1", "PJNone", 7}}, "FY2023.M01");
        assertTrue(validator.validateOnOrderBill(bill, billNos, tips, Set.of(), true));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pending.getId(), "bgm_adjustbill");
        stored.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        assertTrue(validator.validateOnOrderBill(bill, billNos, tips, Set.of(), false));
        assertFalse(validator.validateOnOrderBill(bill, billNos, tips, Set.of(), true));
        assertEquals("调整单【B1】分录\n第3行：预算期间“FY2023.M01-name”、组织“E2-name”、科目“A1-name”、度量“M1-name”、自定义维度组合“PJNone-name”，"
                + "已存在未审核的“调整单”“B2”，请等待单据处理完成后再提交。\n", tips.get(2));
    }

    @Test
    void checksRollingPeriodsAndGroupBalance() {
        AdjustBill bill = twoRowsOfE1AndOneOfE2("B1");
        assertTrue(validator.validateDataTypeAndPeriod(bill, billNos, tips));
        DynamicObject roll = fx.member(4, "RollBudget", fx.member(4, "DataType", null));
        fx.member(4, "FY2023.M02_R", roll);
        bill.setDataType(new BasicData(fx.id("FY2023.M02_R"), "FY2023.M02_R", "rolling"));
        assertFalse(validator.validateDataTypeAndPeriod(bill, billNos, tips));
        assertEquals("单据（B1）提交失败，预算期间和滚动预算下的数据类型需匹配，数据类型的内码前缀为：FY2023.M02，预算期间需大于等于FY2023.M02。", tips.get(0));

        BigDecimal tolerance = new BigDecimal("0.01");
        assertTrue(validator.validateAdjustGroupBalance(bill, billNos, tips, tolerance));
        bill.setBillType("2");
        bill.getDetailList().forEach(detail -> detail.setGroupNum("g1"));
        bill.getDetailList().get(2).setGroupNum("g2");
        bill.getDetailList().get(2).setAdjustData(BigDecimal.ZERO);
        assertFalse(validator.validateAdjustGroupBalance(bill, billNos, tips, tolerance));
        assertEquals("单据（B1）提交失败，第g1组数据调整不平衡。", tips.get(1));
        bill.getDetailList().get(1).setAdjustData(new BigDecimal("-99.995"));
        assertTrue(validator.validateAdjustGroupBalance(bill, billNos, tips, tolerance));
    }
}
