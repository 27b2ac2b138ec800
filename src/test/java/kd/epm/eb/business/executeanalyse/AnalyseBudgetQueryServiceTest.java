/*
 * Tests the execution-analysis query service on small models built by AnalyseFixture. Each test
 * writes figures into a model's cube, builds the query parameter as the report form does, and
 * optionally adjusts paging, permissions or columns. It then runs getAnalyseData and reads cells
 * back through the column key map. Every row array starts with the entity and account numbers.
 * Further cells sit under keys "entryentity_<slot>_<column>", where slot is a lowercased period or
 * "amountrange" for the total over the shown periods.
 */
package kd.epm.eb.business.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.control.face.IBudgetBalance;
import org.junit.jupiter.api.Test;

class AnalyseBudgetQueryServiceTest {

    private final AnalyseBudgetQueryService service = AnalyseBudgetQueryService.getInstance();

    /** The row's values in the columns of one column member (slot), numbers without trailing zeros. */
    private static String text(AnalyseQueryParameter qp, Object[] row, String slot, String... cols) {
        // Finds each column's index through colKeyMap and prints BigDecimals without trailing
        // zeros, so 120.00 reads "120" and a missing value reads "null".
        return Arrays.stream(cols).map(col -> row[qp.getColKeyMap().get("entryentity_" + slot + "_" + col)])
                .map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v))
                .collect(Collectors.joining(" "));
    }

    private static String rowKeys(List<Object[]> rows) {
        // The first two cells of a row are the entity and account numbers, giving keys such as
        // "E1/A1,E2/A1".
        return rows.stream().map(row -> row[0] + "/" + row[1]).collect(Collectors.joining(","));
    }

    @Test
    void rowsOfOnePage() {
        AnalyseFixture model = new AnalyseFixture("EA_A");
        model.budget("E1", "A1", "FY2023.M01", "120");
        model.budget("E1", "A1", "FY2023.M02", "80");
        model.actual("E1", "A1", "FY2023.M01", "Occupation", "30");
        model.actual("E1", "A1", "FY2023.M01", "Execute", "7");
        // Budget occupation is kept negative and shown with its sign flipped.
        model.cell("E1/A1/FY2023.M01/V1/Budget/CurrentPeriod/BudgetOccupation", "-10");
        model.budget("E2", "A1", "FY2023.M02", "50");
        // E1/A2's only figure is zero; the expected rows leave it out, as they leave out E2/A2,
        // which has none.
        model.budget("E1", "A2", "FY2023.M01", "0");
        model.cell("E2/A1/FY2023.M02/V1/Budget/CurrentPeriod/BudgetOccupation", "-12345678901234.5678");
        AnalyseQueryParameter qp = model.query(Arrays.asList("budget", "occupation", "execute", "actual", "budactrate", "balance"));

        List<Object[]> rows = service.getAnalyseData(qp);
        assertEquals("E1/A1,E2/A1", rowKeys(rows));
        Object[] row = rows.get(0);
        // M01: budget 120, occupation 30, execute 7, actual 30+7=37, rate 37/120=30.83%. The
        // balance 120−37−10=73 also takes off the budget occupation, shown as 10 with its sign
        // flipped.
        assertEquals("120 30 7 37 30.83% 73 10", text(qp, row, "fy2023_m01", "budget", "occupation", "execute", "actual", "budactrate",
                "balance", "budoccupy"));
        // M02 has no actual figures, so actual is null and the balance equals the budget of 80.
        assertEquals("null 80", text(qp, row, "fy2023_m02", "actual", "balance"));
        // Total: budget 120+80=200, actual 37, rate 37/200=18.50%, balance 200−37−10=153.
        assertEquals("200 37 18.50% 153", text(qp, row, "amountrange", "budget", "actual", "budactrate", "balance"));
        // A single period's budget occupation keeps all its digits.
        assertEquals("12345678901234.5678", text(qp, rows.get(1), "fy2023_m02", "budoccupy"));
    }

    @Test
    void formulaColumns() {
        AnalyseFixture model = new AnalyseFixture("EA_B");
        model.budget("E1", "A1", "FY2022.M01", "100");
        model.budget("E1", "A1", "FY2022.M02", "60");
        model.budget("E1", "A1", "FY2023.M01", "120");
        model.budget("E1", "A1", "FY2023.M02", "80");
        model.actual("E1", "A1", "FY2023.M01", "Occupation", "30");
        // Formula expressions name a column as "A" followed by its column id.
        String budget = "A" + model.colId("budget");
        SchemeColSetting minus = model.formula("(" + budget + "-A" + model.colId("occupation") + ")/2", "#,##0.00");
        SchemeColSetting yoy = model.formula("YearOnYear(" + budget + ")", "0.00%");
        SchemeColSetting mom = model.formula("MonthOnMonth(" + budget + ")", "0.0%");
        AnalyseQueryParameter qp = model.query(Arrays.asList("budget", "occupation"), minus, yoy, mom);
        String yoyKey = "entryentity_fy2023_m01_" + yoy.getNumber();
        assertEquals(yoy.getId(), qp.getAnalyseColTypeGroup().getFormulaMap().get(yoyKey));
        assertEquals("fy2023_m01", qp.getAnalyseColTypeGroup().getColMemberMap().get(yoyKey));
        // The year-on-year column reaches last year's periods, so they are queried too.
        assertTrue(qp.getRefPeriods().containsAll(Set.of("FY2022.M01", "FY2022.M02")));

        Object[] row = service.getAnalyseData(qp).get(0);
        // M01: (120−30)/2=45. Year on year: 120 against FY2022.M01's 100 gives 20.00%. Month on
        // month: 120 against FY2022.M02's 60 gives 100.0%.
        assertEquals("45 20.00% 100.0%", text(qp, row, "fy2023_m01", minus.getNumber(), yoy.getNumber(), mom.getNumber()));
        // M02 month on month: 80 against 120 gives −33.3%. Total year on year: 200 against 160
        // gives 25.00%.
        assertEquals("-33.3% 25.00%", text(qp, row, "fy2023_m02", mom.getNumber()) + " " + text(qp, row, "amountrange", yoy.getNumber()));
    }

    @Test
    void pagesOfASplitQuery() {
        AnalyseFixture model = new AnalyseFixture("EA_D");
        model.budget("E1", "A1", "FY2023.M01", "120");
        model.budget("E2", "A1", "FY2023.M02", "50");
        model.budget("E2", "A2", "FY2023.M02", "60");
        StringBuilder pages = new StringBuilder();
        // One combination a page, empty ones counted: the third page starts at E2/A1, the fourth at E2/A2.
        for (String[] start : new String[][]{null, {"E2", "A1"}, {"E2", "A2"}}) {
            AnalyseQueryParameter qp = model.query(Arrays.asList("budget"));
            qp.setMaxQueryData(1);
            qp.setNeedSplit(true);
            qp.setShowEmpty(true);
            qp.setPageIndex(start == null ? 1 : "A1".equals(start[1]) ? 3 : 4);
            qp.setNextPageStartRowMembers(start);
            pages.append(rowKeys(service.getAnalyseData(qp))).append(';');
        }
        assertEquals("E1/A1;E2/A1;E2/A2;", pages.toString());
    }

    @Test
    void controlColumnsFromBalances() {
        AnalyseFixture model = new AnalyseFixture("EA_E");
        model.budget("E1", "A1", "FY2023.M01", "120");
        model.budget("E1", "A2", "FY2023.M01", "40");
        // A month control setting for the business model; the second setting marks account A2 as
        // not controlled.
        Rows.save("eb_bgcontrolsetting", "model", model.modelId, "bizmodel", model.bizModelId, "settingtype", "MONTH", "periodtype", "MONTH");
        Rows.save("eb_bgcontrolsetting", "model", model.modelId, "bizmodel", model.bizModelId, "settingtype", "MONTH", "periodtype", "MONTH",
                "account", "A2", "noctrl", true);
        // Valid occupation of 25 and execution of 5 recorded against E1/A1 in FY2023.M01.
        for (String[] record : new String[][]{{"occupation", "25"}, {"execute", "5"}}) {
            Rows.save("eb_bgcontrolrecord", "model", model.modelId, "period", "FY2023.M01", "type", record[0], "status", "valid",
                    "memberkey", "Entity_E1!Account_A1!Version_V1!DataType_Budget!ChangeType_CurrentPeriod!AuditTrail_EntityInput",
                    "amount", new BigDecimal(record[1]));
        }
        // The model's control dimensions, saved as entries of one row and expected back in the
        // same order.
        DynamicObject controlDims = BusinessDataServiceHelper.newDynamicObject("eb_bgmcontroldimension");
        controlDims.set("model", model.modelId);
        controlDims.set("businessmodel", model.bizModelId);
        for (String dim : Arrays.asList("Entity", "Account", "BudgetPeriod", "Version")) {
            controlDims.getDynamicObjectCollection("entryentity").addNew().set("dimensionid", model.dimIds.get(dim));
        }
        SaveServiceHelper.save(new DynamicObject[]{controlDims});
        // A formula reads the control execution, which is not shown: it gets a hidden column of its own.
        SchemeColSetting formula = model.formula("A" + model.colId("budget") + "-A" + model.colId("control_execute"), "#,##0.00");
        AnalyseQueryParameter qp = model.query(Arrays.asList("budget", "control_balance", "controltype", "control_occupy",
                "control_budactrate"), formula);

        List<Object[]> rows = service.getAnalyseData(qp);
        Object[] row = rows.get(0);
        assertEquals(Arrays.asList("Entity", "Account", "BudgetPeriod", "Version"), qp.getControlDimensions());
        // A2 is not controlled: only the control type is filled.
        assertEquals("不控制 null", text(qp, rows.get(1), "fy2023_m01", "controltype", "control_balance"));
        // Control balance 120−25−5=90 and rate (25+5)/120=25.00%; control_execute is not among the
        // shown columns but can still be read, through the hidden column the formula needs.
        assertEquals("90 月度型 25 25.00% 5", text(qp, row, "fy2023_m01", "control_balance", "controltype", "control_occupy",
                "control_budactrate", "control_execute"));
        // Formula: budget 120 minus control execution 5.
        assertEquals("115", text(qp, row, "fy2023_m01", formula.getNumber()));
        // With no control balance shown, the hidden column gets a hidden balance column too.
        AnalyseQueryParameter alone = model.query(Arrays.asList("budget"), formula);
        assertEquals("115", text(alone, service.getAnalyseData(alone).get(0), "fy2023_m01", formula.getNumber()));
    }

    @Test
    void memberPermissionsOnPagesColumnsAndCells() {
        AnalyseFixture model = new AnalyseFixture("EA_F");
        model.budget("E1", "A1", "FY2023.M01", "120");
        model.budget("E1", "A1", "FY2023.M02", "40");
        model.budget("E2", "A1", "FY2023.M01", "50");
        model.actual("E1", "A1", "FY2023.M01", "Occupation", "30");
        // User 1 may read entity E1, version V1 (not ACTUAL, where occupation lies) and period FY2023.M01.
        String[][] perms = {{"Entity", "E1"}, {"Version", "V1"}, {"BudgetPeriod", "FY2023.M01"}};
        // Each entry grants user 1 READ on a single member.
        for (String[] perm : perms) {
            Rows.save("eb_dimmembperm", "user", 1L, "model", model.modelId, "dimension", perm[0], "member", perm[1], "permtype", "READ");
        }
        AnalyseQueryParameter qp = model.query(Arrays.asList("budget", "occupation", "actual"));
        qp.setCheckDimPerm(true);
        // The order matters: member permissions are read first, then the page dimensions are
        // checked (true while still readable), then the column members are filtered. After that
        // only FY2023.M01 remains queried.
        service.queryMemberPerms(qp);
        assertTrue(service.filterPageDimPerm(qp));
        service.filterColDimPerm(qp, true);
        assertEquals(Arrays.asList("FY2023.M01"), qp.getQueryParam().get("BudgetPeriod"));

        List<Object[]> rows = service.getAnalyseData(qp);
        // E2's cells are denied, so its row is dropped; E1 shows no occupation and no M02 figures.
        assertEquals("E1/A1", rowKeys(rows));
        Object[] row = rows.get(0);
        // M01 budget 120. Occupation and actual sit on the ACTUAL version, which is unreadable, so
        // they are null. The M02 cell carries the denied marker, and the total sums only M01,
        // giving 120.
        assertEquals("120 null null notPermCell 120", text(qp, row, "fy2023_m01", "budget", "occupation", "actual") + " "
                + text(qp, row, "fy2023_m02", "budget") + " " + text(qp, row, "amountrange", "budget"));

        // Only the M02 column denied: nothing is denied page-wide, so occupation is still read.
        AnalyseFixture cols = new AnalyseFixture("EA_F2");
        cols.budget("E1", "A1", "FY2023.M01", "90");
        cols.actual("E1", "A1", "FY2023.M01", "Occupation", "10");
        Rows.save("eb_dimmembperm", "user", 1L, "model", cols.modelId, "dimension", "BudgetPeriod", "member", "FY2023.M01", "permtype", "READ");
        qp = cols.query(Arrays.asList("budget", "occupation"));
        qp.setCheckDimPerm(true);
        service.queryMemberPerms(qp);
        service.filterPageDimPerm(qp);
        service.filterColDimPerm(qp, true);
        // Budget 90 and occupation 10 are both read, since only a column member is restricted
        // here.
        assertEquals("90 10", text(qp, service.getAnalyseData(qp).get(0), "fy2023_m01", "budget", "occupation"));
    }

    @Test
    void auditTrailsFromModelParameters() {
        AnalyseFixture model = new AnalyseFixture("EA_G");
        AnalyseQueryParameter qp = model.query(Arrays.asList("budget"));
        // Before any model parameter is read, both audit trails default to EntityInput.
        assertEquals("EntityInput EntityInput", qp.getAdjustAuditTrail() + " " + qp.getAdjpstAuditTrail());
        // Model parameter BG001 with adjust_small set to Adjust's member id switches the adjust
        // audit trail; the other trail stays EntityInput.
        Rows.save("eb_modelparam", "model", model.modelId, "number", "BG001",
                "value", "{\"adjust_small\":" + model.memberIds.get("Adjust") + "}");
        service.queryAuditTrail(qp);
        assertEquals("Adjust EntityInput", qp.getAdjustAuditTrail() + " " + qp.getAdjpstAuditTrail());
    }

    @Test
    void exceptAccountsOfGroupControlRules() {
        AnalyseFixture model = new AnalyseFixture("EA_H");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        rule.set("model", model.modelId);
        rule.set("bussmodel", model.bizModelId);
        rule.set("group", 7L);
        for (String account : Arrays.asList("A1", "A2")) {
            rule.getDynamicObjectCollection("accounts").addNew().set("account", model.memberIds.get(account));
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Without the system property, no accounts are excepted.
        assertEquals(Set.of(), service.getExceptAccounts(model.modelId, model.bizModelId, Set.of("A1")));
        // Set here and cleared in finally so other tests see the default behaviour; with it, the
        // group-7 rule that contains A1 brings in all of its accounts.
        System.setProperty("EXECUTE_ANALYSE_DEAL_GROUP_CONTROL_ACCOUNT", "true");
        try {
            assertEquals(Set.of("A1", "A2"), service.getExceptAccounts(model.modelId, model.bizModelId, Set.of("A1")));
        } finally {
            System.clearProperty("EXECUTE_ANALYSE_DEAL_GROUP_CONTROL_ACCOUNT");
        }
    }

    @Test
    void memberTreeAndPeriodBounds() {
        AnalyseFixture model = new AnalyseFixture("EA_I");
        AnalyseQueryParameter qp = model.query(Arrays.asList("budget"));
        // FY2022 is not asked for, so FY2022.M02 hangs from the root.
        assertEquals("root[FY2022.M02, FY2023[FY2023.M01]]", service.getDimMemberTree(qp.getModelCacheHelper(), "BudgetPeriod", 0L,
                Arrays.asList("FY2023", "FY2023.M01", "FY2022.M02")).toString());
        // First and last month of FY2023; a null year number is rejected.
        assertEquals("FY2023.M01 FY2023.M02", service.getMinOrMaxPeriodNumber("FY2023", qp.getModelCacheHelper(), true) + " "
                + service.getMinOrMaxPeriodNumber("FY2023", qp.getModelCacheHelper(), false));
        assertThrows(KDBizException.class, () -> service.getMinOrMaxPeriodNumber(null, qp.getModelCacheHelper(), true));
    }

    /** A custom-column plug-in as a customer registers it on the report form. */
    public static class DefColService implements IExecAnalyseColumnService {
        @Override
        public void fillDatas(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<String, IBudgetBalance> balanceMap) {
            // The index is null when no defcol1 column was laid out, and then no rows are touched;
            // otherwise every temporary data row gets "note " plus its entity number.
            Integer index = queryParameter.getColKeyMap().get("entryentity_amountrange_defcol1");
            for (Object[] row : index == null ? List.<Object[]>of() : queryParameter.getTmpData()) {
                row[index] = "note " + row[0];
            }
        }
    }

    @Test
    void customColumnsFromTheFormPlugin() {
        AnalyseFixture model = new AnalyseFixture("EA_J");
        model.budget("E1", "A1", "FY2023.M01", "120");
        // The service is expected to find the plug-in through this bos_formplugin row on the
        // report form.
        Rows.save("bos_formplugin", "form", "eb_execanalysereport", "seq", 2, "enabled", true,
                "classname", DefColService.class.getName());
        AnalyseQueryParameter qp = model.query(Arrays.asList("budget"), new SchemeColSetting(model.colId("defcol1"), "defcol1", SchemeColType.DEFCol, true));
        List<Object[]> rows = service.getAnalyseData(qp);
        // Rows without figures are kept for the custom column.
        assertEquals("E1/A1,E1/A2,E2/A1,E2/A2", rowKeys(rows));
        // The fourth row is E2/A2, so the custom cell reads "note E2".
        assertEquals("note E2", text(qp, rows.get(3), "amountrange", "defcol1"));
    }
}
