/*
 * Runs AdjustBillOpValidator on bills that AdjustFixture builds and saves, and reads its errors
 * back as a map from bill number to messages. The tests check four things. Validation stays off
 * unless the option variable or an enabled log sign asks for it. Incomplete heads and blank row
 * dimensions are reported. On submit, the adjust details are filled from the entry rows. Expense
 * bills (constructor flag true) need year, version, currency and periods.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import org.junit.jupiter.api.Test;

class AdjustBillOpValidatorTest {

    private final AdjustFixture fx = new AdjustFixture();
    private final OperateOption asked = OperateOption.create();

    /**
     * Sets the operate key and option, then wraps each bill as a data entity and validates.
     * Collectors.toMap throws on a duplicate key, so the bills in one call must have distinct bill
     * numbers. A bill with no errors has no entry in the result.
     */
    private static Map<String, List<String>> run(AdjustBillOpValidator validator, String operation, OperateOption option, DynamicObject... bills) {
        validator.setOperateKey(operation);
        validator.setOption(option);
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i], i, 0);
        }
        validator.setDataEntities(entities);
        validator.validate();
        return validator.getErrors().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getDataEntity().getString("billno"), Map.Entry::getValue));
    }

    @Test
    void checksBillsOnlyWhenAskedAndReportsHeadAndRowGaps() {
        // No period arguments, so the bill has no budget periods and its head counts as
        // incomplete.
        DynamicObject noPeriods = fx.bill("B0", new Object[][]{{"E1", "A1", "PJ1"}});
        // The row has one amount for two periods, so only the first period column is filled.
        DynamicObject gaps = fx.bill("B1", new Object[][]{{"E1", "A1", "PJ1", 5}}, "FY2023.M01", "FY2023.M02");
        // Clearing the entity and the Project member of row 1 gives the row message that names
        // both dimensions.
        gaps.getDynamicObjectCollection("entryentity").get(0).set("adjentity", null);
        gaps.getDynamicObjectCollection("entryentity").get(0).set("adjcustomdim1", null);
        // A null option and no enabled log sign: neither bill is checked, even though both have
        // gaps.
        assertTrue(run(new AdjustBillOpValidator(false), "save", null, noPeriods, gaps).isEmpty());

        asked.setVariableValue("AdjustBillOpValidator_NeedValidate", "true");
        AdjustBillOpValidator validator = new AdjustBillOpValidator(false);
        assertEquals(Map.of("B0", List.of("单据（B0）表头信息未填写完整。"), "B1", List.of("单据（B1）第1行：预算组织、Project-name不能为空。")),
                run(validator, "save", asked, noPeriods, gaps));
        // The validator cached the two periods it read, with orders 1 and 2.
        assertEquals(List.of(1, 2), validator.getCachePeriodInfo().getAllValOfOneProp("order"));
    }

    @Test
    void runsTheSubmitChecksOnTheAdjustDetailsBuiltFromTheRows() {
        // Rows 1 and 2 share entity, account and Project. Each has an amount for both periods: 10
        // and 1, then 20 and 2.
        DynamicObject bill = fx.bill("B1", new Object[][]{{"E1", "A1", "PJ1", 10, 1}, {"E1", "A1", "PJ1", 20, 2}}, "FY2023.M01", "FY2023.M02");
        // Bill B2 is well formed, so it is missing from the expected error map.
        DynamicObject other = fx.bill("B2", new Object[][]{{"E2", "A1", "PJNone", 10}}, "FY2023.M01");
        // An enabled AdjustBillValidate/NeedValidate sign turns validation on without the option
        // variable. It is deleted in the finally block so it cannot switch validation on for the
        // other tests.
        DynamicObject sign = Rows.save("eb_logsign", "type", "AdjustBillValidate", "sign", "NeedValidate", "enable", true);
        try {
            assertEquals(Map.of("B1", List.of("单据（B1）第1、2行分录，存在相同的维度组合。")), run(new AdjustBillOpValidator(false), "submit", null, bill, other));
        } finally {
            DeleteServiceHelper.delete("eb_logsign", new QFilter("id", "=", sign.getLong("id")).toArray());
        }
        // The details run row by row and period by period: row 1 gives 10 and 1, then row 2 gives
        // 20 and 2.
        assertEquals(List.of("10", "1", "20", "2"), bill.getDynamicObjectCollection("adjdetailentity").stream().map(d -> d.getString("adjustdata")).toList());
    }

    @Test
    void expenseBillsNeedYearVersionCurrencyAndPeriods() {
        // An expense bill (eb_adjustbill) with year and version but no currency. Its row has no
        // account.
        DynamicObject bill = Rows.saveWithRow("eb_adjustbill", "entryentity", new Object[]{"adjentity", fx.members.get("E1"), "adjmetric",
                fx.members.get("M1"), "adjcustomdim1", fx.members.get("PJ1")}, "billno", "EB1", "model", BusinessDataServiceHelper.loadSingle(fx.model, "epm_model"),
                "version", fx.members.get("V1"), "year", fx.members.get("FY2023"));
        bill.getDynamicObjectCollection("multperiod").addNew().set("fbasedataid", fx.members.get("FY2023.M01"));
        asked.setVariableValue("AdjustBillOpValidator_NeedValidate", "true");
        // The missing currency is reported as an incomplete head, before any row check.
        assertEquals(Map.of("EB1", List.of("单据（EB1）表头信息未填写完整。")), run(new AdjustBillOpValidator(true), "save", asked, bill));
        bill.set("currency", fx.members.get("CNY"));
        // Once the head is complete, the missing account on row 1 is reported.
        assertEquals(Map.of("EB1", List.of("单据（EB1）第1行：预算科目不能为空。")), run(new AdjustBillOpValidator(true), "save", asked, bill));
    }
}
