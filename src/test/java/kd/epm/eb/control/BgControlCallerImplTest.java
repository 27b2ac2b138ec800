/*
 * Exercises BgControlCallerImpl against one shared non-EB model that setUp builds once. In that
 * model, account 6601 uses a model-level MONTH_ADDUP setting, and accounts 6602 and 6603 carry
 * their own MONTH settings with the noctrl and beyond flags. Two bill mappings are set up:
 * ct_expense, and ct_order with entry rows. Each test works on its own entity, E1 to E8, so
 * occupations recorded by one test never change the balances another test reads. Bills are saved
 * through Rows.save and handed to the caller either as objects or by string id. Results are read
 * back as the August balance of the entity.
 */
package kd.epm.eb.control;

import static kd.epm.eb.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Month accumulation on every account; each test has its own org with a budget of 100 in July and 50 in August 2024. */
class BgControlCallerImplTest {

    /**
     * GregorianCalendar months count from zero, so 7 is August, and the 15th falls in period
     * FY2024.M08.
     */
    private static final Date AUG = new GregorianCalendar(2024, 7, 15).getTime();
    private static long model;
    private final BgControlCallerImpl caller = new BgControlCallerImpl();

    @BeforeAll
    static void setUp() {
        model = ControlFixture.model("CTL", false);
        ControlFixture.member(model, "Account", "6601", null, 1);
        List<String[]> budgets = new ArrayList<>();
        // Each entity E1 to E8 gets 100 in July and 50 in August, so under month accumulation its
        // August budget is 100 + 50 = 150.
        for (int org = 1; org <= 8; org++) {
            ControlFixture.member(model, "Entity", "E" + org, null, 1);
            budgets.add(new String[] {"E" + org, "6601", "FY2024.M07", "100"});
            budgets.add(new String[] {"E" + org, "6601", "FY2024.M08", "50"});
        }
        ControlFixture.budget(model, List.of("Entity", "Account", "BudgetPeriod"), budgets.toArray(new String[0][]));
        // Saved with no account, so it is the setting 6601 falls under; 6602 and 6603 get settings
        // of their own just below.
        save("eb_bgcontrolsetting", "model", model, "settingtype", "MONTH_ADDUP", "periodtype", "MONTH");
        // Each pair is an account number and the setting flag stored as true for it; no budget
        // rows are loaded for these two accounts.
        for (String[] free : new String[][] {{"6602", "noctrl"}, {"6603", "beyond"}}) {
            ControlFixture.member(model, "Account", free[0], null, 1);
            save("eb_bgcontrolsetting", "model", model, "account", free[0], "settingtype", "MONTH", "periodtype", "MONTH", free[1], true);
        }
        // ct_expense takes Entity from the bill's org field and Account from its account field;
        // ct_order keeps amounts on its "lines" entries and always books to 6601.
        ControlFixture.mapping("ct_expense", model, null, null);
        ControlFixture.mapping("ct_order", model, "lines", "6601");
    }

    private static DynamicObject bill(String org, String amount) {
        // An expense bill on account 6601 dated in August, so it draws on the entity's August
        // balance.
        return save("ct_expense", "org", org, "account", "6601", "bizdate", AUG, "amount", new BigDecimal(amount));
    }

    private static DynamicObject line(String amount) {
        // An entry row holding only an amount, built with a null type the same way the fixture
        // builds its dimension rows.
        DynamicObject line = new DynamicObject(null);
        line.set("amount", new BigDecimal(amount));
        return line;
    }

    private static String id(DynamicObject bill) {
        // The primary key as a string, the form the caller's id-based overloads take.
        return String.valueOf(bill.getPkValue());
    }

    private static Map<String, String> members(String org, String period) {
        return Map.of("Entity", org, "Account", "6601", "BudgetPeriod", period);
    }

    private IBudgetBalance balance(String org) {
        // August under MONTH_ADDUP; the tests assume the query answers with exactly one balance
        // and take the first.
        return caller.queryBalance(model, List.of(members(org, "FY2024.M08")), List.of("MONTH_ADDUP")).iterator().next();
    }

    @Test
    void requestOccupiesThenExecutesAndReturnReleases() {
        // E1 has 150 available, so occupying 120 leaves 30, and a second bill of 40 must then be
        // refused.
        DynamicObject first = bill("E1", "120");
        assertTrue(caller.requestBudget("ct_expense", id(first), "submit").isSuccess());
        assertEquals(new BigDecimal("30"), caller.queryBalance("ct_expense", id(first)).iterator().next().getBalance());
        IControlResult over = caller.requestBudget("ct_expense", id(bill("E1", "40")), "submit");
        assertFalse(over.isSuccess());
        // The refusal message quotes both the available balance and the requested amount.
        assertTrue(over.getMessage().contains("可用余额30，本次40"), over.getMessage());

        // Auditing moves the 120 from occupation to execution; a null occupation afterwards also
        // shows the refused 40 was never recorded.
        assertTrue(caller.requestBudget("ct_expense", id(first), "audit").isSuccess());
        assertNull(balance("E1").getOccupation());
        assertEquals(new BigDecimal("120"), Calculator.calc(balance("E1"), CalculatorTypeEnum.ACTUAL.getNumber()));
        // Unauditing returns the executed 120, so the full 100 + 50 is free again.
        caller.returnBudget("ct_expense", id(first), "unaudit");
        assertEquals(new BigDecimal("150"), balance("E1").getBalance());
        // An empty bill id is rejected with KDBizException rather than treated as "no bill".
        assertThrows(KDBizException.class, () -> caller.requestBudget("ct_expense", "", "submit"));
    }

    @Test
    void settingsNotControlledOrMayExceedLetABillPastItsBalance() {
        // Neither account has budget rows, yet a 1000 bill still succeeds; the full 1000 is still
        // recorded as occupation.
        for (String account : new String[] {"6602", "6603"}) {
            DynamicObject bill = save("ct_expense", "org", "E1", "account", account, "bizdate", AUG, "amount", new BigDecimal("1000"));
            assertTrue(caller.requestBudget("ct_expense", id(bill), "submit").isSuccess());
            assertEquals(new BigDecimal("1000"), caller.queryBalance("ct_expense", id(bill)).iterator().next().getOccupation());
        }
    }

    @Test
    void batchRequestGoesBillByBillAndStopsAtTheFirstOverBudget() {
        // On E2, 20 fits the 150; 200 exceeds the 130 left and fails. Only 20 ends up occupied, so
        // the 10 after the failure is never requested.
        IControlResult result = caller.requestBudget(new DynamicObject[] {bill("E2", "20"), bill("E2", "200"), bill("E2", "10")}, "submit");
        assertFalse(result.isSuccess());
        assertEquals(new BigDecimal("20"), balance("E2").getOccupation());
    }

    @Test
    void negativeAndExternalOccupationAndExecution() {
        DynamicObject order = bill("E3", "30");
        // Occupies 30 on E3; the negative call with the same operation brings it back to zero.
        caller.requestBudget(order, "submit");
        caller.negativeBudget("ct_expense", id(order), "submit");
        // Compared by signum so that a zero of any scale passes.
        assertEquals(0, balance("E3").getOccupation().signum());

        // A mutable copy so the same map can be reused below for the execution; the amount is
        // given as an Integer, not a BigDecimal.
        Map<String, Object> data = new HashMap<>(Map.of("id", "EXT1", "bostype", "ct_expense", "org", "E3", "account", "6601", "bizdate", AUG, "amount", 60));
        // The 60 occupied here shows the negated 30 stayed at zero.
        assertTrue(caller.occupationBudget(List.of(data), "U1", false).isSuccess());
        assertEquals(new BigDecimal("60"), balance("E3").getOccupation());
        // An execution against the occupying data writes its occupation off, so the check counts it as free.
        data.putAll(Map.of("id", "EXT2", "amount", 100));
        // Without the write-off, 100 against the 150 - 60 = 90 left would fail.
        assertTrue(caller.executeBudget(List.of(data), "EXT1", false).isSuccess());
        // Afterwards EXT1's occupation is zero and the 100 is booked as execution.
        assertEquals(List.of(BigDecimal.ZERO, new BigDecimal("100")), List.of(balance("E3").getOccupation(), balance("E3").getExecute()));
    }

    @Test
    void closeReopenAndReleaseAnEntry() {
        // Two lines of 70 and 10 occupy 80 on account 6601 for E4.
        DynamicObject order = save("ct_order", "org", "E4", "bizdate", AUG, "lines", List.of(line("70"), line("10")));
        // The key of the first line, the 70 one.
        String entry = String.valueOf(order.getDynamicObjectCollection("lines").get(0).getPkValue());
        assertTrue(caller.requestBudget(order, "submit").isSuccess());
        // Releasing only that line leaves the 10 of the second line occupied.
        caller.releaseEntryBudget("ct_order", id(order), entry);
        assertEquals(new BigDecimal("10"), balance("E4").getOccupation());
        // Reopening by entry brings the released 70 back, giving 80 again.
        caller.reopenBudget(List.of(Map.of("id", id(order), "bostype", "ct_order", "entryId", entry)));
        assertEquals(new BigDecimal("80"), balance("E4").getOccupation());
        // Closing the whole bill, without an entry id, clears all its occupation.
        caller.closeBudget(List.of(Map.of("id", id(order), "bostype", "ct_order")), "A01");
        assertNull(balance("E4").getOccupation());
        // A null entry reopens the whole bill; returning the first line afterwards leaves only the
        // second line's 10.
        caller.reopenBudget("ct_order", id(order), null);
        caller.returnBudget(List.of(Map.of("id", id(order), "bostype", "ct_order", "entryId", entry)));
        assertEquals(new BigDecimal("10"), balance("E4").getOccupation());
    }

    @Test
    void memberBalanceQueries() {
        List<Map<String, String>> aug = List.of(members("E5", "FY2024.M08"));
        // A null model yields an empty result instead of an error.
        assertTrue(caller.queryBalance(null, aug, List.of("MONTH")).isEmpty());
        // Under a plain MONTH setting, August stands alone: 50.
        assertEquals(new BigDecimal("50"), caller.queryBalance(model, aug, List.of("MONTH")).iterator().next().getBalance());
        // With set rules the model's month accumulation is used instead of the month type asked for.
        assertEquals(new BigDecimal("150"), caller.queryBalanceWithPageDim(model, 0L, aug).iterator().next().getBudget());
        // With the two flags set to true, an unknown member fails and the message names it as
        // dimension_number.
        KDBizException error = assertThrows(KDBizException.class, () -> caller.queryBalance(model, List.of(members("E99", "FY2024.M08")), List.of("MONTH"), true, true, 0L));
        assertEquals("维度成员不存在：Entity_E99", error.getMessage());
        // An unknown setting type fails with a general message rather than one naming the type.
        error = assertThrows(KDBizException.class, () -> caller.queryBalance(model, aug, List.of("NONE"), false, false, 0L));
        assertEquals("查询可用预算余额异常，请联系管理员。", error.getMessage());

        // The adjust check sorts by bill, then period, and answers an error with no balances.
        List<Map<String, String>> rows = new ArrayList<>();
        // Each string is a two-character bill number followed by the period number.
        for (String row : new String[] {"B2FY2024.M07", "B1FY2024.M08", "B1FY2024.M07"}) {
            rows.add(new HashMap<>(members("E5", row.substring(2))));
            rows.get(rows.size() - 1).put("billNumber", row.substring(0, 2));
        }
        // One balance per row. The rows list is sorted in place, which is why it is an ArrayList
        // of mutable maps that is checked afterwards.
        assertEquals(3, caller.queryBalance(model, rows, List.of("MONTH"), false, 0L, Map.of(), Map.of()).size());
        assertEquals(List.of("B1FY2024.M07", "B1FY2024.M08", "B2FY2024.M07"), rows.stream().map(m -> m.get("billNumber") + m.get("BudgetPeriod")).toList());
        // This overload answers an unknown setting type with an empty list instead of throwing.
        assertTrue(caller.queryBalance(model, rows, List.of("NONE"), false, 0L, Map.of(), Map.of()).isEmpty());

        // Sets the limit on member combinations to 1, so the three rows exceed it. The finally
        // clears the property so later queries run unlimited.
        System.setProperty("eb.control.balance.limiting", "1");
        try {
            error = assertThrows(KDBizException.class, () -> caller.queryBalance(null, rows, List.of("MONTH")));
        } finally {
            System.clearProperty("eb.control.balance.limiting");
        }
        // The message quotes the configured limit.
        assertEquals("预算余额查询的维度成员组合参数超出最大限制(1)条。", error.getMessage());
    }

    @Test
    void mappingsMembersOrgsAndFields() {
        DynamicObject bill = bill("E6", "5");
        // Results are keyed by bill id, and each holds the bill's balances; the budget is the
        // accumulated 150 for E6.
        assertEquals(new BigDecimal("150"), caller.queryMapping("ct_expense", Set.of(id(bill)), model).get(id(bill)).get(0).getBudget());
        // An empty id set yields an empty map.
        assertTrue(caller.queryMapping("ct_expense", Set.of(), model).isEmpty());
        assertEquals("E6", caller.queryDimensionMember(bill).iterator().next().getMember(true, "Entity").getNumber());
        // Only Entity is mapped from the org field, so that is the only entry.
        assertEquals(Map.of("Entity", "E6"), caller.queryOrgNumber(bill));
        // The bill fields the mapping reads: the two dimension fields, the date field and the
        // amount field.
        assertEquals(Set.of("org", "account", "bizdate", "amount"), caller.getQueryField("ct_expense"));
    }

    @Test
    void overBudgetTestAndPreDeductionRecordNothing() {
        // E7 occupies 100 of its 150, leaving 50.
        caller.requestBudget(bill("E7", "100"), "submit");
        DynamicObject next = bill("E7", "60");
        assertFalse(caller.isBeyond(next, "submit").isSuccess());
        Map<String, Object> deduction = caller.preDeductBudget(next, "submit").get(0);
        // The pre-deduction reports 50 - 60 = -10 and marks the bill as beyond.
        assertEquals(List.of(new BigDecimal("-10"), true), List.of(deduction.get("balance"), deduction.get("beyond")));
        // A bill of exactly the 50 left counts as within budget.
        assertTrue(caller.isBeyond(bill("E7", "50"), "submit").isSuccess());
        // Occupation is still the 100 from the first bill, so neither the check nor the
        // pre-deduction recorded anything.
        assertEquals(new BigDecimal("100"), balance("E7").getOccupation());
    }

    @Test
    void rollBackUndoesARequestAndSuccessKeepsTheLastOne() {
        DynamicObject bill = bill("E8", "30");
        caller.requestBudget(bill, "submit");
        // Rolling back with a null message removes the request entirely.
        caller.budgetRollBack("ct_expense", Set.of(id(bill)), null);
        assertNull(balance("E8").getOccupation());

        caller.requestBudget(bill, "submit");
        bill.set("amount", new BigDecimal("45"));
        // Requesting the same bill again at 45 replaces its 30; the final occupation is 45, not
        // 75.
        caller.requestBudget(bill, "submit");
        caller.requestSuccess("ct_expense", Set.of(id(bill)), null);
        // After requestSuccess, a later rollback keeps the last successful request.
        caller.budgetRollBack("ct_expense", Set.of(id(bill)), "another request");
        assertEquals(new BigDecimal("45"), balance("E8").getOccupation());
    }
}
