/*
 * Runs the version-copy service against a fixture model. It covers the execution-log text and
 * record, the per-dataset log detail, the OLAP copy from version V1 and trail T1 to V2 and the
 * chosen target trails, the metric split and filter building, and the data-lock check. A fresh
 * fixture is built before each test. copy opens a connection for the dataset, copies, closes it
 * and then queries the V2 figures, so each test compares the whole target slice as one map.
 */
package kd.epm.eb.business.versioncopy;

import static kd.epm.eb.Rows.save;
import static kd.epm.eb.Rows.saveWithRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VersionCopyServiceTest {

    /**
     * Cell coordinates and query dimensions, in the order that forms the result keys, e.g.
     * E1!!V2!!T2!!Money.
     */
    private static final List<String> DIMS = List.of("Entity", "Version", "AuditTrail", "Metric");

    private VersionCopyFixture fx;

    @BeforeEach
    void setUp() {
        fx = new VersionCopyFixture();
    }

    private Set<Member> members(String dim, String... numbers) {
        // Resolves the numbers through the fixture cache; the LinkedHashSet keeps them in the
        // order given.
        return fx.cache.getMembers(dim, 0L, List.of(numbers)).stream().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Test
    void writesTheExecutionLog() {
        // Type 0 conditions carry data type, period and entities E1 and E2. Only the type 2
        // condition on E2 enters the parameter string, after the version and trail names.
        VersionCopySchemeExecuteEntity entity = fx.entity(fx.condition("0", "DataType", "Budget"), fx.condition("0", "BudgetPeriod", "FY2024"),
                fx.condition("0", "Entity", "E1", "E2"), fx.condition("2", "Entity", "E2"));
        assertEquals("源版本:[V1名],目标版本:[V2名],源线索:[T1名],目标线索:[T2名],目标Entity维:[E2名]", VersionCopyService.createParamString(entity));

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_copyrecord");
        // buildExecuteLog only fills the record in memory; it is saved and reloaded so that
        // references can be read as stored numbers.
        VersionCopyService.buildExecuteLog(entity, record, new LinkedHashSet<>());
        SaveServiceHelper.save(new DynamicObject[]{record});
        DynamicObject back = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "eb_copyrecord");
        assertEquals("V1", back.getString("srcversion.number"));
        assertEquals("V2", back.getString("tarversion.number"));
        assertEquals("FY2024名", back.getString("periodtext"));
        assertEquals("Budget名", back.getString("datatypetext"));
        // entitynum holds E1, the first listed entity. ent_entity lists both entities, and
        // ent_trial lists the source trail and then the target trail.
        assertEquals("E1", back.getString("entitynum"));
        assertEquals(List.of("E1", "E2"), numbers(back, "ent_entity", "entity"));
        assertEquals(List.of("T1", "T2"), numbers(back, "ent_trial", "trial"));
        assertEquals("Budget", back.getString("ent_datatype.datatype.number"));

        // Detail for one dataset, with Entity as the executed dimension and E1 as its member.
        VersionCopyService.saveExecuteLogDetail(back.getLong("id"), fx.bizModelId, fx.dataset, "Entity", List.of("E1"),
                Map.of("Entity", members("Entity", "E1")), LogFactory.getLog(getClass()), fx.modelId);
        DynamicObject detail = QueryServiceHelper.queryOne("eb_copyrecord_entity", "dataset,entity,account",
                new QFilter("recordid", "=", back.getLong("id")).toArray());
        assertEquals(fx.dataset.getId(), detail.getLong("dataset"));
        // The entity text joins number and name with a space. account holds a JSON summary of
        // dataset name, executed dimension and member numbers.
        assertEquals("E1 E1名", detail.getString("entity"));
        assertEquals("{\"datasetName\":\"数据集1\",\"exeDim\":\"Entity\",\"members\":[\"E1\"]}", detail.getString("account"));
        // a fits within 5 characters, but adding bcdef would exceed the limit, so the list is cut
        // there and marked with ,....
        assertEquals("a,...", VersionCopyService.getLimitStr(List.of("a", "bcdef"), 5));
    }

    private static List<String> numbers(DynamicObject record, String entry, String field) {
        List<String> numbers = new ArrayList<>();
        // Reads each entry row's referenced member number through the dotted field path.
        record.getDynamicObjectCollection(entry).forEach(row -> numbers.add(row.getString(field + ".number")));
        return numbers;
    }

    /** A view-based entity condition names each entity once, however many business models the copy spans. */
    @Test
    void logsEachEntityOnceAcrossBusinessModels() {
        // The Entity view holds only E1.
        DynamicObject view = saveWithRow("epm_dimensionview", "entryentity", new Object[]{"member", fx.members.get("E1")},
                "model", fx.modelId, "dimension", fx.dims.get("Entity"));
        VersionCopySchemeExecuteEntity entity = fx.entity(fx.condition("0", "Entity", "E1"));
        // The condition is bound to the view by its id.
        entity.getVersionCopyConditionDtoList().get(0).setViewId(view.getLong("id"));
        entity.setBusinessModelId(List.of(fx.bizModelId, save("eb_businessmodel", "model", fx.modelId, "number", "B2").getLong("id")));

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_copyrecord");
        // A null third argument is accepted; only the entity rows are checked.
        VersionCopyService.buildExecuteLog(entity, record, null);
        assertEquals(1, record.getDynamicObjectCollection("ent_entity").size());
    }

    private Map<String, Object> copy(VersionCopySchemeExecuteEntity entity, String pageDim, List<String> pageMembers,
                                     Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap) {
        // The connection is keyed by the dataset id, opened before copyData and closed after it.
        OlapConnection connection = ConnectionManager.getInstance().getConnection("eb", String.valueOf(fx.dataset.getId()));
        connection.Open();
        // Only Money is passed as the metric set, so Qty cells are never copied.
        VersionCopyService.copyData(entity, pageDim, pageMembers, new HashMap<>(), members("Metric", "Money"), allMap, connection, true);
        connection.Close();
        SelectCommandInfo info = new SelectCommandInfo();
        info.getDimensions().addAll(DIMS);
        info.getMeasures().add("fmoney");
        // Only V2 is read back, so the V1 source cells never appear in the result.
        info.addFilter("Version", new String[]{"V2"});
        return EbOlapServiceHelper.queryData(info, String.valueOf(fx.dataset.getId()));
    }

    @Test
    void copiesTheSourceFiguresToTheTargetVersion() {
        // Of four source cells, only E1/V1/T1/Money matches page member E1, source trail T1 and
        // metric Money. E2 is off the page, Qty is not passed, and the T2 cell is not a source.
        Rows.cells(fx.dataset.getId(), DIMS, new String[]{"E1", "V1", "T1", "Money", "100"}, new String[]{"E2", "V1", "T1", "Money", "200"},
                new String[]{"E1", "V1", "T1", "Qty", "7"}, new String[]{"E1", "V1", "T2", "Money", "9"});
        Map<String, Object> target = copy(fx.entity(), "Entity", List.of("E1"), new HashMap<>());
        // That one cell lands at V2 and target trail T2 with its value of 100 unchanged.
        assertEquals(Map.of("E1!!V2!!T2!!Money", new BigDecimal("100")), target);
    }

    /** Several target trails become a filter; a source condition on the page dimension replaces the page filter. */
    @Test
    void copiesToSeveralTrailsAndBetweenConditionMembers() {
        Rows.cells(fx.dataset.getId(), DIMS, new String[]{"E1", "V1", "T1", "Money", "100"}, new String[]{"E2", "V1", "T1", "Money", "200"});
        VersionCopySchemeExecuteEntity entity = fx.entity();
        entity.setTrial_2(List.of("T2", "T3"));
        // The SRC condition takes E1, which matches the page, and TAR maps it to E2.
        Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = Map.of(
                CopyConditionTypeEnum.SRC, Map.of("Entity", members("Entity", "E1")),
                CopyConditionTypeEnum.TAR, Map.of("Entity", members("Entity", "E2")));
        Map<String, Object> target = copy(entity, "Entity", List.of("E1"), allMap);
        // E1's 100 is written to E2 under both T2 and T3; E2's own 200 is not copied.
        assertEquals(Map.of("E2!!V2!!T2!!Money", new BigDecimal("100"), "E2!!V2!!T3!!Money", new BigDecimal("100")), target);
    }

    @Test
    void buildsTheMetricSplitAndTheFilterScope() {
        // With Money named in the second argument, the Metric members split into hasAgg (Money)
        // and noAgg (Qty).
        Map<String, Set<Member>> metrics = VersionCopyService.buildMetricMap(fx.cache, Set.of("Money"), Map.of("Metric", members("Metric", "Money", "Qty")));
        assertEquals(Map.of("hasAgg", members("Metric", "Money"), "noAgg", members("Metric", "Qty")), metrics);

        Map<String, Set<String>> filter = new HashMap<>();
        // Trace: Version is dropped, and Metric narrows to the Qty set from the second argument.
        // Entity takes E2 from the NORMAL condition in place of E1. Members end up as number
        // strings.
        VersionCopyService.buildFilterMap(Map.of("Version", members("Version", "V1"), "Metric", members("Metric", "Money", "Qty"), "Entity", members("Entity", "E1")),
                members("Metric", "Qty"), Map.of(CopyConditionTypeEnum.NORMAL, Map.of("Entity", members("Entity", "E2"))), filter);
        assertEquals(Map.of("Metric", Set.of("Qty"), "Entity", Set.of("E2")), filter);
    }

    @Test
    void checksTheTargetScopeAgainstDataLocks() {
        VersionCopySchemeExecuteEntity entity = fx.entity();
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> scope = Map.of(fx.dataset.getId(),
                Map.of(CopyConditionTypeEnum.TAR, Map.of("Version", members("Version", "V2"))));
        // No lock case exists yet, so the V2 target scope is not locked.
        assertFalse(VersionCopyService.checkDimemsionLock(entity, scope));

        // A lock on B1 that covers version V2 and trail T3 together.
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
        lock.set("model", fx.modelId);
        lock.set("bizmodel", fx.bizModelId);
        DynamicObject version = lock.getDynamicObjectCollection("entryentity").addNew();
        version.set("dimension", "Version");
        version.set("member", "V2");
        DynamicObject trail = lock.getDynamicObjectCollection("entryentity").addNew();
        trail.set("dimension", "AuditTrail");
        trail.set("member", "T3");
        SaveServiceHelper.save(new DynamicObject[]{lock});
        // No trail chosen: every trail is checked, T3 among them.
        assertTrue(VersionCopyService.checkDimemsionLock(entity, scope));
        // Naming T2 as the only target trail leaves T3 out of the scope, so the V2/T3 lock no
        // longer matches.
        assertFalse(VersionCopyService.checkDimemsionLock(entity, Map.of(fx.dataset.getId(),
                Map.of(CopyConditionTypeEnum.TAR, Map.of("Version", members("Version", "V2"), "AuditTrail", members("AuditTrail", "T2"))))));

        // Each dataset is checked against its own business model's locks: E2 is locked for B2 only.
        long bizModel2 = save("eb_businessmodel", "model", fx.modelId, "number", "B2").getLong("id");
        // The second dataset belongs to B2, and B2's lock has a single row for entity E2 with no
        // version or trail.
        long dataset2 = save("eb_dataset", "model", fx.modelId, "number", "DS2", "businessmodel", bizModel2).getLong("id");
        saveWithRow("bgmd_datalockcase", "entryentity", new Object[]{"dimension", "Entity", "member", "E2"}, "model", fx.modelId, "bizmodel", bizModel2);
        entity.setBusinessModelId(List.of(fx.bizModelId, bizModel2));
        entity.setDateSetList(List.of(fx.dataset, ModelCacheContext.getOrCreate(fx.modelId).getDataSet(dataset2)));
        Map<CopyConditionTypeEnum, Map<String, Set<Member>>> e2 = Map.of(CopyConditionTypeEnum.TAR,
                Map.of("Entity", members("Entity", "E2"), "AuditTrail", members("AuditTrail", "T2")));
        // Both datasets share the E2/T2 scope; the lock is found through dataset2's business model
        // B2.
        assertTrue(VersionCopyService.checkDimemsionLock(entity, Map.of(fx.dataset.getId(), e2, dataset2, e2)));
        // With no business models in the entity, the check finds no lock even for the V2 scope
        // that matched B1 before.
        entity.setBusinessModelId(List.of());
        assertFalse(VersionCopyService.checkDimemsionLock(entity, scope));
    }
}
