package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import kd.epm.eb.common.adjust.AdjustBill;

/**
 * A model with the adjust dimensions and a custom dimension Project, one business model and one dataset
 * over every dimension, and adjust bills (bgm_adjustbill) kept in the store.
 */
class AdjustFixture {

    static final String[] DIMS = {"Entity", "Account", "Metric", "BudgetPeriod", "DataType", "ChangeType", "Version",
            "Currency", "AuditTrail", "InternalCompany", "Project"};
    private static final String[] SHORT = {"E", "A", "M", "BP", "D", "CT", "V", "C", "AT", "IC", "PJ"};
    private static final String[] TREES = {"epm_entitymembertree", "epm_accountmembertree", "epm_metricmembertree",
            "epm_bperiodmembertree", "epm_datatypemembertree", "epm_changetypemembertree", "epm_versionmembertree",
            "epm_currencymembertree", "epm_audittrailmembertree", "epm_icmembertree", "epm_userdefinedmembertree"};

    final long model;
    final long bizModel;
    final long dataset;
    final Map<String, Long> dims = new HashMap<>();
    final Map<String, DynamicObject> members = new HashMap<>();

    static DynamicObject save(String entity, Object... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    AdjustFixture() {
        model = save("epm_model", "number", "ADJ" + System.nanoTime(), "reporttype", "EB").getLong("id");
        for (int d = 0; d < DIMS.length; d++) {
            dims.put(DIMS[d], save("epm_dimension", "model", model, "number", DIMS[d], "name", DIMS[d] + "-name",
                    "shortnumber", SHORT[d], "dseq", d).getLong("id"));
        }
        DynamicObject entity = member(0, "Entity", null);
        member(0, "E1", entity);
        member(0, "E2", entity);
        member(2, "M1", null);
        DynamicObject year = member(3, "FY2023", null);
        member(3, "FY2023.M01", year);
        member(3, "FY2023.M02", year);
        member(4, "Budget", null);
        member(5, "CT1", null);
        member(6, "V1", null);
        member(7, "CNY", null);
        member(8, "EntityInput", null);
        member(8, "BudgetOccupation", null);
        member(9, "ICNone", null);
        member(9, "IC01", null);
        member(10, "PJNone", null);
        member(10, "PJ1", null);
        bizModel = save("eb_businessmodel", "model", model, "number", "BM1").getLong("id");
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds.set("model", model);
        ds.set("number", "DS1");
        ds.set("businessmodel", bizModel);
        for (String dim : DIMS) {
            ds.getDynamicObjectCollection("entryentity").addNew().set("dimension", dims.get(dim));
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        dataset = ds.getLong("id");
        DynamicObject account = member(1, "A1", null);
        account.set("dataset", dataset);
        SaveServiceHelper.save(new DynamicObject[]{account});
    }

    DynamicObject member(int dim, String number, DynamicObject parent) {
        DynamicObject member = save(TREES[dim], "model", model, "dimension", dims.get(DIMS[dim]), "number", number,
                "name", number + "-name", "parent", parent == null ? 0L : parent.getLong("id"), "isleaf", true,
                "dseq", members.size(), "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        if (parent != null) {
            parent.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
        members.put(number, member);
        return member;
    }

    long id(String number) {
        return members.get(number).getLong("id");
    }

    /**
     * A saved bill of type 1; each row is {entity, account, project, adjustment per period...}.
     */
    DynamicObject bill(String billNo, Object[][] rows, String... periods) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        bill.set("billno", billNo);
        bill.set("billtype", "1");
        bill.set("billstatus", "A");
        bill.set("model", model);
        bill.set("bizmodel", bizModel);
        bill.set("datatype", id("Budget"));
        bill.set("changetype", id("CT1"));
        bill.set("version", id("V1"));
        bill.set("currency", id("CNY"));
        for (String period : periods) {
            bill.getDynamicObjectCollection("budgetperiods").addNew().set("fbasedataid", id(period));
        }
        for (Object[] cells : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("adjentity", id((String) cells[0]));
            row.set("adjaccount", id((String) cells[1]));
            row.set("adjmetric", id("M1"));
            row.set("adjcustomdim1", id((String) cells[2]));
            for (int j = 3; j < cells.length; j++) {
                row.set("adjbudgetperiod" + (j - 2), id(periods[j - 3]));
                row.set("adjadjustdata" + (j - 2), new BigDecimal(cells[j].toString()));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return BusinessDataServiceHelper.loadSingle(bill.getLong("id"), "bgm_adjustbill");
    }

    /**
     * The bill saved with its adjust details, as the save operation leaves it, and read back as an AdjustBill.
     */
    AdjustBill savedBill(String billNo, Object[][] rows, String... periods) {
        DynamicObject bill = bill(billNo, rows, periods);
        new AdjustBillOpValidator(false).setDynObj4Batch(bill);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return AdjustBillConvertor.dynamic2AdjustBill(BusinessDataServiceHelper.loadSingle(bill.getLong("id"), "bgm_adjustbill"), false);
    }
}
