package kd.epm.eb.control;

import static kd.epm.eb.Rows.save;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** Models, members, budgets and bill mappings, put into the store and the cube the way the host keeps them. */
public class ControlFixture {

    /**
     * Entity, Account, the periods (EB: Year FY2024 and Period M_M01..12, else BudgetPeriod FY2024.M01..12), Metric;
     * accounts belong to the model's dataset, numbered as the model.
     */
    public static long model(String number, boolean eb) {
        long model = (Long) save("epm_model", "number", number, "reporttype", eb ? "EB" : "BGMD", "sysperiod", "1").getPkValue();
        save("eb_dataset", "model", model, "number", number);
        List<String> dims = eb ? List.of("Entity", "Account", "Year", "Period", "Metric") : List.of("Entity", "Account", "BudgetPeriod", "Metric");
        for (String dim : dims) {
            save("epm_dimension", "model", model, "number", dim, "shortnumber", SysDimensionEnum.valueOf(dim).getShortNumber(), "dseq", dims.indexOf(dim));
        }
        if (eb) {
            member(model, "Year", "FY2024", null, 3);
        }
        for (int month = 1; month <= 12; month++) {
            member(model, eb ? "Period" : "BudgetPeriod", String.format(eb ? "M_M%02d" : "FY2024.M%02d", month), null, 5);
        }
        return model;
    }

    public static DynamicObject member(long model, String dim, String number, DynamicObject parent, int level) {
        return save(SysDimensionEnum.getMemberTreemodelByNumber(dim), "model", model, "number", number, "dataset", dataset(model),
                "parent", parent == null ? 0L : parent.getPkValue(), "level", level, "isleaf", true, "aggoprt", "1", "decimalnum", 2);
    }

    private static long dataset(long model) {
        return QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("model", "=", model).toArray()).getLong("id");
    }

    /** Into the cube of the model's dataset; each row: the members of the dimensions, then the amount. */
    public static void budget(long model, List<String> dims, String[]... rows) {
        Rows.cells(dataset(model), dims, rows);
    }

    /** Entity from "org", Account from "account" or fixed, period from "bizdate", "amount"; occupied on submit, executed on audit. */
    public static void mapping(String bill, long model, String entryEntity, String fixedAccount) {
        save("eb_bgcontrolmapping", "billentity", bill, "model", model, "entryentity", entryEntity, "datefield", "bizdate", "amountfield", "amount",
                "occupyop", "submit", "executeop", "audit", "dimentry", List.of(dim("Entity", "org", null), dim("Account", fixedAccount == null ? "account" : null, fixedAccount)));
    }

    private static DynamicObject dim(String dimension, String field, String member) {
        DynamicObject row = new DynamicObject(null);
        row.set("dimension", dimension);
        row.set("field", field);
        row.set("member", member);
        return row;
    }
}
