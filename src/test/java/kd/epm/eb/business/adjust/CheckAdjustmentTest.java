/*
 * Builds three models once for the whole class. ADJ and ADJ2 are EB models (period and year
 * dimensions). ADJB is a budget-period model with a business model and a tolerance of 0.01.
 * Budgets are written into each model's cube. All ids go into static maps that the tests share.
 * The tests drive each entry point of CheckAdjustment: the EB form check, the budget-period form
 * check, and the two batch submit checks. They assert what each one shows, notifies, throws or
 * writes into a bill's errorInfo. For a passing bill the batch checks leave an empty string.
 */
package kd.epm.eb.business.adjust;

import static kd.epm.eb.Rows.save;
import static kd.epm.eb.Rows.saveWithRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.control.ControlFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An EB model ADJ (Entity E1, Account A1, Year FY2024, Period HF_HF1 over M_M01 and M_M02, custom Project over P1)
 * with a budget of 100 in E1/A1/P1 for each month and in E1/A1/PJNone for M_M01; negatives are allowed, so the balance
 * check decides. ADJ2 is the same without Project and with 100 in E1/A1/M_M01; negatives are not allowed there.
 */
class CheckAdjustmentTest {

    /**
     * Keys join a model number with a member number ("ADJE1"), with "model", with "dim" or
     * "bizmodel", or with a member tree name ("ADJepm_versionmembertree").
     */
    private static final Map<String, Long> ids = new HashMap<>();
    /**
     * Filled right after each model is saved, because member() reads it to set a member's dataset.
     */
    private static final Map<Long, Long> datasets = new HashMap<>();
    private static long model;

    @BeforeAll
    static void setUp() {
        model = ebModel("ADJ", true);
        ControlFixture.budget(model, List.of("Entity", "Account", "Year", "Period", "Version", "Currency", "Project"),
                new String[] {"E1", "A1", "FY2024", "M_M01", "VER", "CUR", "P1", "100"}, new String[] {"E1", "A1", "FY2024", "M_M02", "VER", "CUR", "P1", "100"},
                new String[] {"E1", "A1", "FY2024", "M_M01", "VER", "CUR", "PJNone", "100"});
        save("eb_modelparam", "model", model, "number", "BG003", "value", "true");
        // Saved without Project and without BG003, so ADJ2 does not allow negatives.
        ebModel("ADJ2", false);
        ControlFixture.budget(ids.get("ADJ2model"), List.of("Entity", "Account", "Year", "Period", "Version", "Currency"),
                new String[] {"E1", "A1", "FY2024", "M_M01", "VER", "CUR", "100"});
        // The budget-period model and its ids are built after the two EB models.
        long bg = bgModel();
        ids.put("ADJBmodel", bg);
    }

    static long ebModel(String number, boolean withProject) {
        long model = (Long) save("epm_model", "number", number, "reporttype", "EB", "sysperiod", "1").getPkValue();
        ids.put(number + "model", model);
        datasets.put(model, (Long) save("eb_dataset", "model", model, "number", number).getPkValue());
        // Each row gives the dimension, its short number, its member tree and its one root member.
        // HF_HF1 and Project are roots that get children below.
        String[][] dims = {{"Entity", "E", "epm_entitymembertree", "E1"}, {"Account", "A", "epm_accountmembertree", "A1"},
                {"Year", "Y", "epm_yearmembertree", "FY2024"}, {"Period", "P", "epm_periodmembertree", "HF_HF1"},
                {"Version", "V", "epm_versionmembertree", "VER"}, {"Currency", "C", "epm_currencymembertree", "CUR"},
                {"Project", "PJ", "epm_userdefinedmembertree", "Project"}};
        // Holds the last dimension saved. With Project that is Project's dimension, which the P1
        // and PJNone members then use.
        Object dim = null;
        // Project is the seventh row, so stopping at six leaves it out.
        for (int i = 0; i < (withProject ? 7 : 6); i++) {
            dim = save("epm_dimension", "model", model, "number", dims[i][0], "shortnumber", dims[i][1], "dseq", i).getPkValue();
            ids.put(number + dims[i][3], member(model, dims[i][2], dim, dims[i][3], 0L));
        }
        // The months are saved under HF_HF1 with no dimension id.
        ids.put(number + "M_M01", member(model, "epm_periodmembertree", null, "M_M01", ids.get(number + "HF_HF1")));
        ids.put(number + "M_M02", member(model, "epm_periodmembertree", null, "M_M02", ids.get(number + "HF_HF1")));
        if (withProject) {
            ids.put(number + "P1", member(model, "epm_userdefinedmembertree", dim, "P1", ids.get(number + "Project")));
            // PJNone is created for the budget cell but not stored in ids.
            member(model, "epm_userdefinedmembertree", dim, "PJNone", ids.get(number + "Project"));
        }
        // Aliases let the form builders look up version and currency by tree name, the same way as
        // data type and change type.
        ids.put(number + "epm_versionmembertree", ids.get(number + "VER"));
        ids.put(number + "epm_currencymembertree", ids.get(number + "CUR"));
        for (String tree : List.of("epm_datatypemembertree", "epm_changetypemembertree")) {
            // substring(4, 7) takes the three letters after "epm_": epm_datatypemembertree gives
            // "DAT" and epm_changetypemembertree gives "CHA". With VER and CUR these make the head
            // string used in ebBatchSubmit.
            ids.put(number + tree, (Long) save(tree, "model", model, "number", tree.substring(4, 7).toUpperCase()).getPkValue());
        }
        return model;
    }

    private static long member(long model, String tree, Object dim, String number, long parent) {
        // Only HF_HF1, Project and AP are saved as non-leaf members. Every member carries its
        // model's dataset.
        return (Long) save(tree, "model", model, "dimension", dim, "number", number, "name", number + " name", "parent", parent,
                "dataset", datasets.get(model), "isleaf", !List.of("HF_HF1", "Project", "AP").contains(number)).getPkValue();
    }

    /** The EB adjust form: one row E1/A1/P1 with the given period columns and adjustments (adjusted amount 100 + adjustment). */
    static DynamicObject ebForm(String modelNumber, String billNo, String[] periods, String... adjusts) {
        // Built in memory and never saved. The check works on the form's bill model.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_adjustbill");
        bill.set("billno", billNo);
        bill.set("billtype", "1");
        bill.set("model", model(modelNumber));
        bill.set("year", ids.get(modelNumber + "FY2024"));
        for (String tree : List.of("version", "datatype", "currency", "changetype")) {
            bill.set(tree, ids.get(modelNumber + "epm_" + tree + "membertree"));
        }
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("adjentity", ids.get(modelNumber + "E1"));
        row.set("adjaccount", ids.get(modelNumber + "A1"));
        row.set("adjcustomdim1", ids.get(modelNumber + "P1"));
        // Period columns are 1-based and each one also adds the period to multperiod. The adjusted
        // amount is 100 + adjustment, so −150 gives −50.
        for (int j = 1; j <= periods.length; j++) {
            bill.getDynamicObjectCollection("multperiod").addNew().set("fbasedataid", ids.get(modelNumber + periods[j - 1]));
            row.set("adjperiod" + j, ids.get(modelNumber + periods[j - 1]));
            row.set("adjadjustdata" + j, new BigDecimal(adjusts[j - 1]));
            row.set("adjfinaldata" + j, new BigDecimal(adjusts[j - 1]).add(BigDecimal.valueOf(100)));
        }
        return bill;
    }

    private static long model(String number) {
        return ids.get(number + "model");
    }

    private static boolean check(DynamicObject bill, FormView view, String itemClickBar) {
        // The custom dimension info is built from the model id alone, since the EB models have no
        // business model.
        return CheckAdjustment.IsAdjustment(new BillModel(bill), AdjustHelper.buildCustomDimInfo(bill.getDynamicObject("model").getLong("id")),
                view, itemClickBar, "1", "1");
    }

    @Test
    void adjustCheckOnTheFormOpensTheCheckPageForAnOverdrawnBalance() {
        FormView view = new FormView();
        // A decrease of 150 against the M_M01 budget of 100 returns true and opens a check page.
        // Its balances parameter holds the offending row.
        assertTrue(check(ebForm("ADJ", "C1", new String[] {"M_M01"}, "-150"), view, "adjustcheck"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) view.getShownForms().get(0).getCustomParam("balances");
        assertEquals("E1", rows.get(0).get("entity"));
        // The period is reported as year and period joined by "_".
        assertEquals("FY2024_M_M01", rows.get(0).get("period"));
        // The balance is 100 − 150 = −50.
        assertEquals(new BigDecimal("-50"), rows.get(0).get("adjustcheckbalance"));

        FormView increase = new FormView();
        // An increase returns false and only notifies that no check is needed.
        assertFalse(check(ebForm("ADJ", "C1", new String[] {"M_M01"}, "20"), increase, "adjustcheck"));
        assertEquals(List.of("tip: 调整单调增预算，无需进行检查。"), increase.getNotifications());
    }

    @Test
    void halfYearColumnsBesideMonthColumnsAreCheckedOverTheHalfYear() {
        FormView view = new FormView();
        // The HF_HF1 column is checked over both of its months: 100 + 100 = 200 for P1 covers the
        // decrease of 150. The M_M02 increase of 10 needs no check.
        assertFalse(check(ebForm("ADJ", "C2", new String[] {"HF_HF1", "M_M02"}, "-150", "10"), view, "adjustcheck"));
        assertEquals(List.of("success: 调整检查通过。"), view.getNotifications());
    }

    @Test
    void aDecreaseBeyondTheLimitBalanceIsRefusedAsSuch() {
        // Turns on the limit balance check for bill type 1 on ADJ.
        saveWithRow("eb_controlparamsetting", "adjustentry", new Object[] {"billtype", "1", "limitbalance", true}, "model", model);
        DynamicObject bill = ebForm("ADJ", "C3", new String[] {"M_M01"}, "-30");
        // A limit of 20 with beyond false, so the decrease of 30 on submit exceeds it.
        bill.getDynamicObjectCollection("entryentity").get(0).set("adjlimitbalance1", new BigDecimal("20"));
        bill.getDynamicObjectCollection("entryentity").get(0).set("adjbeyond1", false);
        // The submit click throws instead of returning a result, and the message names the row and
        // the period.
        KDBizException e = assertThrows(KDBizException.class, () -> check(bill, new FormView(), "submit"));
        assertEquals("“提交”失败，第1行的“M_M01 name”调减超出可用结余。", e.getMessage());
    }

    /**
     * A budget-period model ADJB: E1, E2, AP over A1 and A2, FY2024.M01, Metric Money, Project over P1 and P2; budgets in M01/Money of
     * 100 in E1/A1 for P1 and P2, and in E2 100 in A1/P1, -60 in A1/P2 and 100 in A2/P1.
     */
    static long bgModel() {
        // A BG model, so its bills are bgm_adjustbill with budget periods and metrics.
        long bg = (Long) save("epm_model", "number", "ADJB", "reporttype", "BG").getPkValue();
        datasets.put(bg, (Long) save("eb_dataset", "model", bg, "number", "ADJB").getPkValue());
        String[][] dims = {{"Entity", "E", "epm_entitymembertree", "E1"}, {"Account", "A", "epm_accountmembertree", "AP"},
                {"BudgetPeriod", "BP", "epm_bperiodmembertree", "FY2024.M01"}, {"Metric", "MT", "epm_metricmembertree", "Money"},
                {"Project", "PJ", "epm_userdefinedmembertree", "Project"}};
        Object dim = null;
        // Each dimension gets its root member. dim ends as the Project dimension.
        for (int i = 0; i < dims.length; i++) {
            dim = save("epm_dimension", "model", bg, "number", dims[i][0], "shortnumber", dims[i][1], "dseq", i).getPkValue();
            ids.put("ADJB" + dims[i][3], member(bg, dims[i][2], dim, dims[i][3], 0L));
        }
        // Kept for batchSubmit, which passes this dimension for bills that have a custom member.
        ids.put("ADJBdim", (Long) dim);
        // E2 is a second root entity, saved without a dimension id.
        ids.put("ADJBE2", member(bg, "epm_entitymembertree", null, "E2", 0L));
        ids.put("ADJBA1", member(bg, "epm_accountmembertree", null, "A1", ids.get("ADJBAP")));
        ids.put("ADJBA2", member(bg, "epm_accountmembertree", null, "A2", ids.get("ADJBAP")));
        // PJNone is stored in ids here, unlike in the EB models.
        for (String project : List.of("P1", "P2", "PJNone")) {
            ids.put("ADJB" + project, member(bg, "epm_userdefinedmembertree", dim, project, ids.get("ADJBProject")));
        }
        for (String tree : List.of("epm_versionmembertree", "epm_datatypemembertree", "epm_currencymembertree", "epm_changetypemembertree")) {
            ids.put("ADJB" + tree, (Long) save(tree, "model", bg, "number", tree.substring(4, 7).toUpperCase()).getPkValue());
        }
        ids.put("ADJBbizmodel", (Long) save("eb_businessmodel", "model", bg, "number", "BM").getPkValue());
        // E1/A1 holds 100 + 100 = 200 across P1 and P2. E2/A1 holds 100 − 60 = 40, and E2/A2 holds
        // 100.
        ControlFixture.budget(bg, List.of("Entity", "Account", "BudgetPeriod", "Metric", "Project"),
                new String[] {"E1", "A1", "FY2024.M01", "Money", "P1", "100"}, new String[] {"E1", "A1", "FY2024.M01", "Money", "P2", "100"},
                new String[] {"E2", "A1", "FY2024.M01", "Money", "P1", "100"}, new String[] {"E2", "A1", "FY2024.M01", "Money", "P2", "-60"},
                new String[] {"E2", "A2", "FY2024.M01", "Money", "P1", "100"});
        // A tolerance of 0.01 that the budget-period checks read.
        save("eb_modelparam", "model", bg, "number", "BG093", "value", "{\"tolerance\":0.01}");
        return bg;
    }

    /**
     * Fills the head that every ADJB bill shares. The head members are looked up by tree name.
     */
    private static void head(DynamicObject bill, String billNo, String billType) {
        bill.set("billno", billNo);
        bill.set("billtype", billType);
        bill.set("model", ids.get("ADJBmodel"));
        bill.set("bizmodel", ids.get("ADJBbizmodel"));
        for (String tree : List.of("version", "datatype", "currency", "changetype")) {
            bill.set(tree, ids.get("ADJBepm_" + tree + "membertree"));
        }
    }

    @Test
    void budgetPeriodFormTakesTheToleranceThenChecksTheBalance() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        head(bill, "G1", "1");
        bill.getDynamicObjectCollection("budgetperiods").addNew().set("fbasedataid", ids.get("ADJBFY2024.M01"));
        DynamicObject line = bill.getDynamicObjectCollection("entryentity").addNew();
        line.set("adjentity", ids.get("ADJBE1"));
        line.set("adjaccount", ids.get("ADJBA1"));
        line.set("adjmetric", ids.get("ADJBMoney"));
        line.set("adjbudgetperiod1", ids.get("ADJBFY2024.M01"));
        // −200.005 against the 200 of E1/A1 across P1 and P2 leaves −0.005, the value set as the
        // adjusted amount.
        line.set("adjadjustdata1", new BigDecimal("-200.005"));
        line.set("adjfinaldata1", new BigDecimal("-0.005"));
        FormView view = new FormView();
        // −0.005 lies within the 0.01 tolerance, so the bill goes on to the balance check, which
        // opens one page.
        assertTrue(CheckAdjustment.bgmIsAdjustment(new BillModel(bill), AdjustHelper.buildCustomDimInfo(ids.get("ADJBmodel"), ids.get("ADJBbizmodel")),
                view, "submit", "1", "1"));
        assertEquals(1, view.getShownForms().size());

        // −0.02 is beyond the tolerance, so submit throws.
        line.set("adjfinaldata1", new BigDecimal("-0.02"));
        assertThrows(KDBizException.class, () -> CheckAdjustment.bgmIsAdjustment(new BillModel(bill),
                AdjustHelper.buildCustomDimInfo(ids.get("ADJBmodel"), ids.get("ADJBbizmodel")), view, "submit", "1", "1"));
    }

    /** A saved budget-period bill with one line in M01/Money: entity, account, Project member (or none), adjustment, adjusted amount. */
    private static DynamicObject bgBill(String billNo, String billType, String entity, String account, String project, String adjust, String fin) {
        // Lines go straight into adjdetailentity, the detail rows that the batch check reads.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        head(bill, billNo, billType);
        DynamicObject line = bill.getDynamicObjectCollection("adjdetailentity").addNew();
        line.set("budgetperiod", ids.get("ADJBFY2024.M01"));
        line.set("entity", ids.get("ADJB" + entity));
        line.set("account", ids.get("ADJB" + account));
        line.set("metric", ids.get("ADJBMoney"));
        line.set("customdim1", project == null ? null : ids.get("ADJB" + project));
        line.set("adjustdata", new BigDecimal(adjust));
        line.set("finaldata", new BigDecimal(fin));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // Reloaded so the batch check sees the saved ids and members.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bgm_adjustbill");
    }

    /**
     * Each bill gets the Project dimension as its defined dimension only when its line has a
     * custom member, and one info row with a null error. The errors are returned in bill order.
     */
    private static List<String> batchSubmit(DynamicObject... bills) {
        Map<Long, List<DynamicObject>> definedDims = new HashMap<>();
        DynamicInfoCollection billInfos = new DynamicInfoCollection("billInfos", new String[] {"billno", "errorInfo"});
        for (DynamicObject bill : bills) {
            boolean custom = bill.getDynamicObjectCollection("adjdetailentity").get(0).get("customdim1") != null;
            definedDims.put(bill.getLong("id"), custom ? List.of(BusinessDataServiceHelper.loadSingle(ids.get("ADJBdim"), "epm_dimension")) : List.of());
            billInfos.addInfo(bill.getString("billno"), null);
        }
        CheckAdjustment.bgmbatchIsSubmitAdjustment(bills, definedDims, billInfos);
        return billInfos.getValues().stream().map(info -> (String) info.getValueByPropName("errorInfo")).collect(Collectors.toList());
    }

    @Test
    void batchSubmitOfBudgetPeriodBillsWritesEachBillsErrors() {
        saveWithRow("eb_controlparamsetting", "adjustentry", new Object[] {"billtype", "1", "limitbalance", true}, "model", ids.get("ADJBmodel"));
        // Passes the negative check (final 70) but carries a limit of 20 that a decrease of 30
        // exceeds.
        DynamicObject limited = bgBill("G13", "1", "E1", "A1", null, "-30", "70");
        limited.getDynamicObjectCollection("adjdetailentity").get(0).set("limitbalance", new BigDecimal("20"));
        limited.getDynamicObjectCollection("adjdetailentity").get(0).set("beyond", false);

        // G11 ends at −50 and is refused as negative. G12 ends at 70 and passes. G13 is refused
        // for exceeding its limit balance.
        assertEquals(List.of("调整后预算数小于0，不允许提交。\r\n　　以下数据存在问题：\r\n　　(1)预算组织“E1 name”、预算科目为“A1 name”、预算期间“FY2024.M01 name”\r\n",
                "", "调减超出可用结余，不允许提交。\r\n　　以下数据存在问题：\r\n　　(1)预算组织“E1 name”、预算科目为“A1 name”、预算期间“FY2024.M01 name”\r\n"),
                batchSubmit(bgBill("G11", "1", "E1", "A1", null, "-150", "-50"), bgBill("G12", "1", "E1", "A1", null, "-30", "70"), limited));
    }

    @Test
    void batchSubmitChecksPlainBillsAndSummarisesToTheMappedAccount() {
        // Allows negatives for type 2, the type of both bills below, so only the adjust check can
        // refuse them.
        save("eb_modelparam", "model", ids.get("ADJBmodel"), "number", "BG006", "value", "true");
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(ids.get("ADJBbizmodel"), "eb_businessmodel");
        // Turns on adjusting by mapping, with A1 mapped to its parent AP.
        bizModel.set("adjustbymapping", true);
        SaveServiceHelper.save(new DynamicObject[] {bizModel});
        save("eb_notleafmapping", "model", ids.get("ADJBmodel"), "bizmodel", ids.get("ADJBbizmodel"), "dimension", "Account",
                "member", ids.get("ADJBA1"), "notleafmember", ids.get("ADJBAP"));

        // G21 decreases E1/A1 by 250 against a budget of 100 + 100 = 200 and fails the adjust
        // check. G22 decreases E2/A1/P1 by 50 and passes.
        assertEquals(List.of("调整检查未通过，无法提交。\r\n", ""),
                batchSubmit(bgBill("G21", "2", "E1", "A1", null, "-250", "-50"), bgBill("G22", "2", "E2", "A1", "P1", "-50", "50")));
    }

    /** EB bills given as flat strings, one line each: model number, bill number, "period|entity|account|[custom|](limit@beyond@adjust@final)". */
    private static List<String> ebBatchSubmit(String... billLines) {
        // Column order matters, because addInfo fills the columns by position.
        DynamicInfoCollection billInfos = new DynamicInfoCollection("billInfos",
                new String[] {"billno", "modelCube", "modelId", "billtype", "fbizmodelid", "headDimStr", "entityDimStrs", "errorInfo"});
        Map<String, DynamicInfoCollection> customDims = new HashMap<>();
        // Each bill takes three strings: model number, bill number and one entry line.
        for (int i = 0; i < billLines.length; i += 3) {
            long modelId = model(billLines[i]);
            // Bill type 1 with no business model. The head string lists the data type, version,
            // year, change type and currency numbers as ebModel saved them.
            billInfos.addInfo(billLines[i + 1], billLines[i], String.valueOf(modelId), "1", 0L, "DAT|VER|FY2024|CHA|CUR", List.of(billLines[i + 2]), null);
            // Keyed by model number, so each bill reads the custom dimensions of its own model's
            // cube.
            customDims.put(billLines[i], AdjustHelper.buildCustomDimInfo(modelId));
        }
        CheckAdjustment.batchIsSubmitAdjustment(billInfos, List.of(), customDims);
        return billInfos.getValues().stream().map(info -> (String) info.getValueByPropName("errorInfo")).collect(Collectors.toList());
    }

    @Test
    void batchSubmitOfEbBillsWritesEachBillsErrors() {
        // K3 on ADJ2 ends at −50 and collects two messages, the negative refusal followed by the
        // failed adjust check. The period appears as the year name followed by the month name. K4
        // ends at 70 and passes.
        assertEquals(List.of("调整后预算数小于0，不允许提交。\r\n　　以下数据存在问题：\r\n　　(1)预算组织“E1 name”、预算科目为“A1 name”、预算期间“FY2024 nameM_M01 name”\r\n"
                        + "调整检查未通过，无法提交。\r\n", ""),
                ebBatchSubmit("ADJ2", "K3", "M_M01|E1|A1|(0@0@-150@-50)", "ADJ2", "K4", "M_M01|E1|A1|(0@0@-30@70)"));
    }

    @Test
    void batchSubmitReadsEachBillWithItsOwnCubesCustomDimensions() {
        // K1 on ADJ decreases P1 by 150 against 100. ADJ allows negatives, so K1 fails only the
        // adjust check. K2, on ADJ2 with no custom dimension, passes.
        assertEquals(List.of("调整检查未通过，无法提交。\r\n", ""),
                ebBatchSubmit("ADJ", "K1", "M_M01|E1|A1|P1|(0@0@-150@-50)", "ADJ2", "K2", "M_M01|E1|A1|(0@0@-30@70)"));
    }
}
