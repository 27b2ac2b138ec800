/*
 * Builds, for each instance, a BG model with a unique number: dimensions from DIMS with their
 * member trees, a business model, and a dataset that lists every dimension. It then ties account
 * A1 to that dataset. The member helper saves each member, keeps parent leaf flags and long
 * numbers consistent, and records members by number across all dimensions. bill saves an adjust
 * bill from compact row arrays and reloads it. savedBill also lets the op validator build the
 * adjust details, then converts the reloaded bill to an AdjustBill.
 */
package kd.epm.eb.business.adjust;

import static kd.epm.eb.Rows.save;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import kd.epm.eb.common.adjust.AdjustBill;

/** A model with the adjust dimensions and Project, a business model and a dataset over all of them, and adjust bills. */
class AdjustFixture {

    // dimension, short number, member entity, members (one marked * is the parent of those after it)
    private static final String[][] DIMS = {{"Entity", "E", "entity", "*Entity", "E1", "E2"}, {"Metric", "M", "metric", "M1"},
            {"BudgetPeriod", "BP", "bperiod", "*FY2023", "FY2023.M01", "FY2023.M02"}, {"DataType", "D", "datatype", "Budget"},
            {"ChangeType", "CT", "changetype", "CT1"}, {"Version", "V", "version", "V1"}, {"Currency", "C", "currency", "CNY"},
            {"AuditTrail", "AT", "audittrail", "EntityInput", "BudgetOccupation"}, {"InternalCompany", "IC", "ic", "ICNone", "IC01"},
            {"Project", "PJ", "userdefined", "PJNone", "PJ1"}, {"Account", "A", "account", "A1"}};

    /**
     * nanoTime keeps the model number distinct for each fixture, so every test gets its own model.
     */
    final long model = save("epm_model", "number", "ADJ" + System.nanoTime(), "reporttype", "BG").getLong("id");
    final long bizModel = save("eb_businessmodel", "model", model).getLong("id");
    final long dataset;
    /**
     * Maps a dimension number to its id.
     */
    final Map<String, Long> dims = new HashMap<>();
    /**
     * Keyed by member number across all dimensions, so a number used in two dimensions would
     * overwrite the first member.
     */
    final Map<String, DynamicObject> members = new HashMap<>();
    AdjustFixture() {
        DynamicObject ds = save("eb_dataset", "model", model, "businessmodel", bizModel);
        dataset = ds.getLong("id");
        // The position of a dimension in DIMS becomes its dseq.
        for (int d = 0; d < DIMS.length; d++) {
            dims.put(DIMS[d][0], save("epm_dimension", "model", model, "number", DIMS[d][0], "name", DIMS[d][0] + "-name",
                    "shortnumber", DIMS[d][1], "dseq", d).getLong("id"));
            ds.getDynamicObjectCollection("entryentity").addNew().set("dimension", dims.get(DIMS[d][0]));
            DynamicObject parent = null;
            // Members start at index 3. Members before a starred one are roots. A starred member
            // becomes the parent of all members after it: *Entity is a root and E1, E2 sit under
            // it. AuditTrail has no star, so both its members are roots.
            for (int m = 3; m < DIMS[d].length; m++) {
                DynamicObject member = member(DIMS[d][0], DIMS[d][m].replace("*", ""), parent);
                parent = DIMS[d][m].startsWith("*") ? member : parent;
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{ds});
        // A1 is saved again with the dataset id, which exists only after the dataset was saved.
        members.get("A1").set("dataset", dataset);
        SaveServiceHelper.save(new DynamicObject[]{members.get("A1")});
    }

    DynamicObject member(String dim, String number, DynamicObject parent) {
        // The member entity is "epm_" + the DIMS code + "membertree". For Project, "userdefined"
        // gives epm_userdefinedmembertree. An unknown dimension makes get() throw.
        String entity = "epm_" + java.util.Arrays.stream(DIMS).filter(d -> d[0].equals(dim)).findFirst().get()[2] + "membertree";
        // dseq is the creation order across all dimensions. Roots get parent 0. longnumber extends
        // the parent's with "!": E1 gets "Entity!E1".
        DynamicObject member = save(entity, "model", model, "dimension", dims.get(dim), "number", number, "name", number + "-name",
                "parent", parent == null ? 0L : parent.getLong("id"), "isleaf", true, "dseq", members.size(),
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        if (parent != null) {
            // Each member is saved as a leaf, so the parent loses its leaf flag and is saved again
            // whenever it gets a child.
            parent.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
        members.put(number, member);
        return member;
    }

    long id(String number) {
        return members.get(number).getLong("id");
    }

    /** A saved bill of type 1; each row is {entity, account, project, adjustment per period...}. */
    DynamicObject bill(String billNo, Object[][] rows, String... periods) {
        DynamicObject bill = save("bgm_adjustbill", "billno", billNo, "billtype", "1", "billstatus", "A", "model", model, "bizmodel", bizModel,
                "datatype", id("Budget"), "changetype", id("CT1"), "version", id("V1"), "currency", id("CNY"));
        for (String period : periods) {
            bill.getDynamicObjectCollection("budgetperiods").addNew().set("fbasedataid", id(period));
        }
        for (Object[] cells : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("adjentity", id((String) cells[0]));
            row.set("adjaccount", id((String) cells[1]));
            row.set("adjmetric", id("M1"));
            row.set("adjcustomdim1", id((String) cells[2]));
            // Cells from index 3 are per-period amounts in period order. Column j − 2 is the
            // 1-based period column: {"E1","A1","PJ1",10,1} with M01 and M02 sets adjbudgetperiod1
            // = M01 with 10, and adjbudgetperiod2 = M02 with 1. More amounts than periods throws.
            // Fewer leaves the later columns empty.
            for (int j = 3; j < cells.length; j++) {
                row.set("adjbudgetperiod" + (j - 2), id(periods[j - 3]));
                // Going through toString lets integers and doubles both serve: −99.9 becomes
                // exactly "−99.9".
                row.set("adjadjustdata" + (j - 2), new BigDecimal(cells[j].toString()));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Reloads so the caller sees the bill as stored, with its id and saved collections.
        return BusinessDataServiceHelper.loadSingle(bill.getLong("id"), "bgm_adjustbill");
    }

    /** The bill saved with the adjust details that the save operation's validator builds, read back as an AdjustBill. */
    AdjustBill savedBill(String billNo, Object[][] rows, String... periods) {
        DynamicObject bill = bill(billNo, rows, periods);
        // The validator writes the adjust details onto the loaded bill, and the second save stores
        // them. The converter then reads them from a fresh load.
        new AdjustBillOpValidator(false).setDynObj4Batch(bill);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return AdjustBillConvertor.dynamic2AdjustBill(BusinessDataServiceHelper.loadSingle(bill.getLong("id"), "bgm_adjustbill"), false);
    }
}
