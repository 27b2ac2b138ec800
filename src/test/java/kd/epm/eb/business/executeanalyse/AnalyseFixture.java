/*
 * Builds a small planning model in the store and hands out query parameters shaped the way the
 * execution-analysis report form prepares them. The constructor saves the model, a business model,
 * a dataset and seven dimensions with member trees, keeping their ids in dimIds and memberIds.
 * cell, budget and actual write figures to the dataset's cube in DIMS order. query lays out rows,
 * columns and page members, then lets the service classify the columns. colIds caches
 * report-column ids by number, so colId, query and the tests all refer to the same column row.
 */
package kd.epm.eb.business.executeanalyse;

import static kd.epm.eb.Rows.save;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;

/**
 * A small model in the store: entities E1, E2, accounts A1, A2, periods FY2022/FY2023 with months M01, M02, the
 * special members the report reads, one dataset over all of them; figures go to its cube.
 */
class AnalyseFixture {

    /**
     * The order of the slash-separated members taken by cell.
     */
    static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "DataType", "ChangeType", "AuditTrail"};
    final long modelId;
    final long bizModelId;
    final long datasetId;
    final Map<String, Long> dimIds = new HashMap<>();
    final Map<String, Long> memberIds = new HashMap<>();
    final Map<String, Long> colIds = new HashMap<>();
    AnalyseFixture(String number) {
        modelId = save("epm_model", "number", number, "name", number).getLong("id");
        // Each tree holds the dimension number, its short number, the root member, then
        // member/parent pairs.
        String[][] trees = {
                {"Entity", "E", "Entity", "E1", "Entity", "E2", "Entity"},
                {"Account", "A", "Account", "A1", "Account", "A2", "Account"},
                {"BudgetPeriod", "BP", "BudgetPeriod", "FY2022", "BudgetPeriod", "FY2022.M01", "FY2022", "FY2022.M02", "FY2022",
                        "FY2023", "BudgetPeriod", "FY2023.M01", "FY2023", "FY2023.M02", "FY2023"},
                {"Version", "V", "Version", "V1", "Version", "ACTUAL", "Version"},
                {"DataType", "D", "DataType", "Budget", "DataType", "Actual", "DataType"},
                {"ChangeType", "CT", "ChangeType", "CurrentPeriod", "ChangeType", "Occupation", "ChangeType",
                        "Execute", "ChangeType", "ActualChanges", "ChangeType"},
                {"AuditTrail", "AT", "AuditTrail", "EntityInput", "AuditTrail", "BudgetOccupation", "AuditTrail", "Adjust", "AuditTrail"}};
        bizModelId = save("eb_businessmodel", "model", modelId, "number", number + "B").getLong("id");
        DynamicObject dataset = save("eb_dataset", "model", modelId, "number", number + "DS", "businessmodel", bizModelId);
        datasetId = dataset.getLong("id");
        for (int d = 0; d < trees.length; d++) {
            String[] tree = trees[d];
            // The dimension's dseq runs 1 to 7 in array order.
            long dimId = save("epm_dimension", "model", modelId, "number", tree[0], "shortnumber", tree[1], "dseq", d + 1).getLong("id");
            dimIds.put(tree[0], dimId);
            // Each dimension becomes a dataset entry; the dataset is saved again once all entries
            // are added.
            dataset.getDynamicObjectCollection("entryentity").addNew().set("dimension", dimId);
            Map<String, String> longNumbers = new HashMap<>();
            Map<String, Integer> levels = new HashMap<>();
            // The root, then (member, parent) pairs.
            for (int i = 2; i < tree.length; i += i == 2 ? 1 : 2) {
                String parent = i == 2 ? null : tree[i + 1];
                boolean leaf = true;
                // A member is a leaf unless it appears as a parent at one of the even indexes from
                // 4; FY2022 is the parent of its months, so it is not a leaf.
                for (int j = 4; j < tree.length; j += 2) {
                    leaf &= !tree[j].equals(tree[i]);
                }
                // Long numbers join ancestors with "!", e.g. "BudgetPeriod!FY2023!FY2023.M01", and
                // the root has level 1. Parents precede their children in each array, so both
                // lookups succeed.
                longNumbers.put(tree[i], parent == null ? tree[i] : longNumbers.get(parent) + "!" + tree[i]);
                levels.put(tree[i], parent == null ? 1 : levels.get(parent) + 1);
                // The member entity is chosen from the dimension number, and dseq is the array
                // index.
                memberIds.put(tree[i], save(SysDimensionEnum.getMemberTreemodelByNumber(tree[0]), "model", modelId, "dimension", dimId,
                        "number", tree[i], "name", tree[i], "parent", parent == null ? 0L : memberIds.get(parent),
                        "longnumber", longNumbers.get(tree[i]), "level", levels.get(tree[i]), "dseq", i, "isleaf", leaf,
                        "dataset", datasetId).getLong("id"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dataset});
    }

    /** Writes one figure: entity, account, period, then version, data type, change type, audit trail. */
    void cell(String members, String value) {
        // The value is appended and everything is split on "/", so the value becomes the last
        // element and no member number may contain a slash.
        Rows.cells(datasetId, Arrays.asList(DIMS), (members + "/" + value).split("/"));
    }

    /** Budget of a month on V1/Budget/CurrentPeriod/EntityInput. */
    void budget(String entity, String account, String period, String value) {
        cell(entity + "/" + account + "/" + period + "/V1/Budget/CurrentPeriod/EntityInput", value);
    }

    void actual(String entity, String account, String period, String changeType, String value) {
        cell(entity + "/" + account + "/" + period + "/ACTUAL/Actual/" + changeType + "/EntityInput", value);
    }

    /** As the form prepares it: rows Entity × Account, columns FY2023.M01, M02 and the total, page V1/Budget/CurrentPeriod/EntityInput. */
    AnalyseQueryParameter query(List<String> shown, SchemeColSetting... more) {
        AnalyseQueryParameter qp = new AnalyseQueryParameter(modelId, bizModelId, datasetId);
        qp.setColDimKey("BudgetPeriod");
        qp.getRowDimKeys().addAll(Arrays.asList("Entity", "Account"));
        qp.getPageDimKeys().addAll(Arrays.asList("Version", "DataType", "ChangeType", "AuditTrail"));
        for (String[] dim : new String[][]{{"Entity", "E1", "E2"}, {"Account", "A1", "A2"}, {"BudgetPeriod", "FY2023.M01", "FY2023.M02"},
                {"Version", "V1"}, {"DataType", "Budget"}, {"ChangeType", "CurrentPeriod"}, {"AuditTrail", "EntityInput"}}) {
            // Query and OLAP members get separate lists, so a change made to one does not show in
            // the other.
            qp.getQueryParam().put(dim[0], new ArrayList<>(Arrays.asList(dim).subList(1, dim.length)));
            qp.getOlapParam().put(dim[0], new ArrayList<>(Arrays.asList(dim).subList(1, dim.length)));
        }
        // Each queried month is its own latest month; the total column, "amountRange", runs to
        // FY2023.M02.
        qp.getAmountPeriods().addAll(qp.getQueryParam().get("BudgetPeriod"));
        qp.getAmountPeriods().forEach(period -> qp.getMaxMonthMap().put(period, period));
        qp.getMaxMonthMap().put("amountRange", "FY2023.M02");
        // Every preset column type gets a setting, shown only when its number is in the shown
        // list; extra settings follow.
        for (AnalysePreColType type : AnalysePreColType.values()) {
            qp.getColSettings().add(new SchemeColSetting(colId(type.getNumber()), type.getNumber(), SchemeColType.PRESET, shown.contains(type.getNumber())));
        }
        qp.getColSettings().addAll(Arrays.asList(more));
        // Entity and account take positions 0 and 1, which rowKeys reads.
        addCol(qp, "entity", "Entity");
        addCol(qp, "account", "Account");
        qp.getColKeys().put("fy2023_m01", "FY2023.M01");
        qp.getColKeys().put("fy2023_m02", "FY2023.M02");
        // One cell column for each shown setting in each slot; hidden settings get none here.
        for (String slot : Arrays.asList("fy2023_m01", "fy2023_m02", "amountrange")) {
            for (SchemeColSetting setting : qp.getColSettings()) {
                if (setting.getShow()) {
                    addCol(qp, "entryentity_" + slot + "_" + setting.getNumber(), setting.getNumber());
                }
            }
        }
        AnalyseBudgetQueryService service = AnalyseBudgetQueryService.getInstance();
        // Control keys, audit trails and the column classification come last because they read the
        // laid-out columns.
        qp.getRowDimControlKeys().addAll(service.getRowDimControlKeys(qp.getRowDimKeys(), qp.getColKeys()));
        service.queryAuditTrail(qp);
        qp.setAnalyseColTypeGroup(service.classifyAnalyseColType(qp));
        return qp;
    }

    /** The id of the model's report column (eb_execcolentity) of that number. */
    long colId(String number) {
        // The first request for a number saves a column row; later requests reuse its id.
        return colIds.computeIfAbsent(number, n -> save("eb_execcolentity", "model", modelId, "number", n).getLong("id"));
    }

    /** A shown formula column: expr uses A + column id, fm is the display format. */
    SchemeColSetting formula(String expr, String fm) {
        // The JSON is built by concatenation, so expr and fm must not contain double quotes.
        String json = "{\"expr\":\"" + expr + "\",\"fm\":\"" + fm + "\"}";
        DynamicObject col = save("eb_execcolentity", "model", modelId, "formula", json);
        // The number is derived from the generated id, so the row is saved a second time.
        col.set("number", "formula" + col.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{col});
        SchemeColSetting setting = new SchemeColSetting(col.getLong("id"), col.getString("number"), SchemeColType.FORMULA, true);
        setting.setFormula(json);
        return setting;
    }

    static void addCol(AnalyseQueryParameter qp, String key, String value) {
        qp.getColKeys().put(key, value);
        // colKeyMap records the position each key takes in colKeyList, which text uses to find a
        // cell in a row.
        qp.getColKeyMap().put(key, qp.getColKeyList().size());
        qp.getColKeyList().add(key);
    }
}
