/*
 * Tests rule-side helpers: the defaults of the rule execution context, matching rules to a
 * calculation scope, and cache eviction driven by events on the EbEventBus. The eviction test
 * warms the caches first, then saves more rows so that stale reads are visible. A
 * MemberChangeEvent must then refresh only the affected model and must not broadcast. A
 * PropValueChangeEvent, sent while the broadcast switch is on, must refresh and broadcast.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.Rows;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.eventbus.EbEventBus;
import kd.epm.eb.common.eventbus.event.CacheReloadEvent;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import org.junit.jupiter.api.Test;

class RuleHelpersTest {

    /**
     * Saves one row of the named entity from alternating field/value pairs and returns only its
     * primary key.
     */
    static Object save(String entity, Object... values) {
        return Rows.save(entity, values).getPkValue();
    }

    /**
     * Builds a rule whose left side constrains one dimension to the given members, which is all
     * that scope matching reads in these tests.
     */
    static RuleDto rule(long id, String dim, String... members) {
        RuleDto rule = new RuleDto();
        rule.setId(id);
        rule.setLeftMembers(Map.of(dim, Set.of(members)));
        return rule;
    }

    @Test
    void contextDefaultsAndThreadSafeLists() {
        RuleExecutionContext context = new RuleExecutionContext();
        // Expected defaults: execution batch 24, rule bp range 1 to 3, and page sizes of 5,000,000
        // for leaf and 1,000,000 for non-leaf algorithm pages.
        assertEquals(List.of(24, 1, 3, 5000000, 1000000), List.of(context.getExeBatchSize(), context.getRuleBpMin(),
                context.getRuleBpMax(), context.getAlgoLeafPageSize(), context.getAlgoNotLeafPageSize()));
        // A thousand adds run from parallel threads, and the size must still be exactly 1000, so
        // no add may be lost to a race on the error list.
        IntStream.range(0, 1000).parallel().forEach(i -> context.getErrMsgs().add("e" + i));
        assertEquals(1000, context.getErrMsgs().size());
    }

    @Test
    void rulesAreMatchedToTheScope() {
        // The account members below are tied to the dataset, so a matched node can resolve its
        // model and dataset from them.
        Object modelId = save("epm_model", "number", "RT", "name", "RT");
        Object dimId = save("epm_dimension", "model", modelId, "number", "Account", "name", "Account");
        Object datasetId = save("eb_dataset", "model", modelId, "number", "DS", "name", "DS");
        for (String number : new String[]{"A1", "A2", "A3"}) {
            save("epm_accountmembertree", "model", modelId, "dimension", dimId, "number", number, "name", number,
                    "isleaf", true, "dataset", datasetId);
        }
        // The scope has two dimensions; Entity is one that neither matching rule's Account
        // constraint touches.
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        scope.put("Account", Set.of("A1", "A2"));
        scope.put("Entity", Set.of("E1"));
        // Rule 11 shares A2 with the scope's Account set. Rule 12 asks for Entity E9, which the
        // scope's E1 excludes, so only rule 11 should match.
        List<RuleDto> rules = List.of(rule(11L, "Account", "A2", "A3"), rule(12L, "Entity", "E9"));
        LeafRuleTraceHelper.LeafRuleTraceContext context = new LeafRuleTraceHelper.LeafRuleTraceContext(scope, rules,
                null, ModelCacheContext.getOrCreate((Long) modelId));
        context.setBeMatchRules(rules);

        List<RuleNodeBo> nodes = LeafRuleTraceHelper.matchRules(context, scope);
        assertEquals(1, nodes.size());
        assertEquals("11", nodes.get(0).getRuleId());
        // The node's scope is the intersection: Account narrows to {A2}, and Entity keeps the
        // scope's {E1} because rule 11 does not constrain it.
        assertEquals(Map.of("Account", Set.of("A2"), "Entity", Set.of("E1")), nodes.get(0).getCalcRequest().getScope());
        assertEquals(List.of(modelId, datasetId), List.of(nodes.get(0).getCalcRequest().getModelId(),
                nodes.get(0).getCalcRequest().getDatasetId()));
    }

    @Test
    void baseDataChangesOnTheBusEvictTheModelsCaches() {
        List<CacheReloadEvent> broadcasts = new ArrayList<>();
        // The anonymous subscriber records every CacheReloadEvent broadcast, so the test can tell
        // local eviction from broadcasting.
        EbEventBus.register(new Object() {
            @com.google.common.eventbus.Subscribe
            public void onReload(CacheReloadEvent event) {
                broadcasts.add(event);
            }
        });
        Long modelId = (Long) save("epm_model", "number", "BD", "name", "BD");
        Object entity = save("epm_dimension", "model", modelId, "number", "Entity", "name", "Entity");
        Object e00 = save("epm_entitymembertree", "model", modelId, "dimension", entity, "number", "E00", "isleaf", false);
        Object bizModelId = save("eb_businessmodel", "model", modelId, "number", "B1");
        Long datasetId = (Long) save("eb_dataset", "model", modelId, "number", "DS1", "businessmodel", bizModelId);
        Rows.saveWithRow("bgmd_datalockcase", "entryentity", new Object[]{"dimension", "Entity", "member", "E00"}, "model", modelId, "bizmodel", bizModelId);
        Map<String, Set<String>> e01 = Map.of("Entity", Set.of("E01"));
        // E01 does not exist yet, so the lock on E00 cannot cover it and the check is unlocked;
        // this also caches the checker for the model.
        assertFalse(DataLockService.getInstance().getChecker(modelId, datasetId).check(e01).isLocked());
        save("epm_entitymembertree", "model", modelId, "dimension", entity, "number", "E01", "parent", e00, "isleaf", true);
        save("eb_bizrule", "model", modelId, "number", "R1");
        save("eb_examinegroup", "model", modelId, "number", "G1");
        save("eb_bizrule", "model", 8L, "number", "R1");
        // These reads load the rule, group and lock caches while each model has one rule and one
        // group. The second saves below then leave those caches stale.
        RuleService.getInstance().getRulesByModel(modelId);
        ExamineServiceImpl.getInstance().getExamineGroups(modelId);
        RuleService.getInstance().getRulesByModel(8L);
        save("eb_bizrule", "model", modelId, "number", "R2");
        save("eb_examinegroup", "model", modelId, "number", "G2");
        save("eb_bizrule", "model", 8L, "number", "R2");

        // A member change for modelId must evict that model's caches. Its reads then show the two
        // rules and two groups, and the lock checker now sees E01 under the locked E00.
        EbEventBus.post(new MemberChangeEvent(modelId));
        assertEquals(2, RuleService.getInstance().getRulesByModel(modelId).length);
        assertEquals(2, ExamineServiceImpl.getInstance().getExamineGroups(modelId).length);
        assertTrue(DataLockService.getInstance().getChecker(modelId, datasetId).check(e01).isLocked());
        // Model 8 was not named in the event, so its cached single rule survives and no broadcast
        // is sent.
        assertEquals(1, RuleService.getInstance().getRulesByModel(8L).length);
        assertTrue(broadcasts.isEmpty());

        // The broadcastmodelcache default on the global parameter is switched on for just this
        // post. It is reset in finally so that later tests see the default as false again.
        EntityMetadataCache.getDataEntityType("eb_global_param").getProperty("broadcastmodelcache").setDefaultValue(true);
        try {
            EbEventBus.post(new PropValueChangeEvent(8L));
        } finally {
            EntityMetadataCache.getDataEntityType("eb_global_param").getProperty("broadcastmodelcache").setDefaultValue(false);
        }
        // The property change evicts model 8, which now shows its second rule, and emits one
        // broadcast named memberChange that carries model 8.
        assertEquals(2, RuleService.getInstance().getRulesByModel(8L).length);
        assertEquals(1, broadcasts.size());
        assertEquals("memberChange", broadcasts.get(0).getName());
        assertEquals(8L, broadcasts.get(0).getPayload().getModelId());
    }
}
