/*
 * Matches candidate rules against a leaf-trace scope and builds one executable rule node per
 * matching rule, with a calculation request limited to the overlap between the scope and the
 * rule's left members. LeafRuleTraceContext carries the model cache, the candidate list, the
 * graphs and the member-year map; its execution graph is directed and rejects self-loops.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 末级溯源规则对象
 */
public class LeafRuleTraceHelper {

    /**
     * Walks the context's beMatchRules, not allRules, against the leftScope argument rather than
     * the context's own scope. Example: scope Account {A1,A2}, Entity {E1}, and a rule whose left
     * members hold Account {A2,A3} with no Entity entry, gives exeScope Account {A2}, Entity {E1}.
     * If the rule's Account set were {A3}, the intersection would be empty and the rule would be
     * skipped.
     */
    public static List<RuleNodeBo> matchRules(LeafRuleTraceContext traceRuleContext, Map<String, Set<String>> leftScope) {
        // 规则
        IModelCacheHelper modelCache = traceRuleContext.getModelCache();
        List<RuleDto> beMatchRules = traceRuleContext.beMatchRules;
        List<RuleNodeBo> ruleList = Lists.newArrayList();
        // Rejections are tracked by id, so if the list holds the same id twice, a rejection of the
        // first copy also skips the second.
        Set<Long> unMatchSet = Sets.newHashSet();
        for (RuleDto rule : beMatchRules) {
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            // The LinkedHashMap keeps dimensions in the iteration order of leftScope.
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            for(Map.Entry<String, Set<String>> entry : leftScope.entrySet()){
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                Set<String> ruleMembers = leftMembers.get(dimNumber);
                if (ruleMembers == null) {
                    exeScope.put(dimNumber, memSet);
                } else {
                    Set<String> interSet = memSet.stream().filter(ruleMembers::contains).collect(Collectors.toSet());
                    if (interSet.isEmpty()) {
                        unMatchSet.add(rule.getId());
                        // Breaking leaves exeScope partly filled, but the check below discards it.
                        break;
                    }
                    exeScope.put(dimNumber, interSet);
                }
            }
            if (!unMatchSet.contains(rule.getId())) {
                // Precondition: leftScope must hold the account dimension with at least one member
                // after intersection; otherwise get returns null or next() throws. The dataset id
                // comes from whichever account member the set yields first.
                Long dsId = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, exeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
                // Each request carries only this rule, so every matched rule is calculated on its
                // own against the model id and the dataset.
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId, exeScope, Collections.singletonList(rule));
                String ruleId = rule.getId().toString();
                ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
            }
        }
        return ruleList;
    }


    public static class LeafRuleTraceContext{
        private Map<String, Set<String>> leftScope;
        private List<RuleDto> allRules;
        MutableGraph<GraphNode> graph;
        private IModelCacheHelper modelCache;
        /**
         * The constructor does not set this field; setBeMatchRules must be called before
         * matchRules, or the loop over a null list throws.
         */
        private List<RuleDto> beMatchRules;
        private Map<String, String> bpMemberYearMap;
        /**
         * Guava's directed graph built with allowsSelfLoops(false) throws on an edge from a node
         * to itself.
         */
        private MutableGraph<RuleNodeBo> execGraph = GraphBuilder.directed().allowsSelfLoops(false).build();

        public LeafRuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> allRules, MutableGraph<GraphNode> graph, IModelCacheHelper modelCache) {
            this.leftScope = leftScope;
            this.allRules = allRules;
            this.graph = graph;
            this.modelCache = modelCache;
        }

        public List<RuleDto> getAllRules() {
            return allRules;
        }

        public void setAllRules(List<RuleDto> allRules) {
            this.allRules = allRules;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public void setModelCache(IModelCacheHelper modelCache) {
            this.modelCache = modelCache;
        }

        public MutableGraph<GraphNode> getGraph() {
            return graph;
        }

        public void setGraph(MutableGraph<GraphNode> graph) {
            this.graph = graph;
        }

        public MutableGraph<RuleNodeBo> getExecGraph() {
            return execGraph;
        }

        public void setExecGraph(MutableGraph<RuleNodeBo> execGraph) {
            this.execGraph = execGraph;
        }

        public Map<String, Set<String>> getLeftScope() {
            return leftScope;
        }

        public void setLeftScope(Map<String, Set<String>> leftScope) {
            this.leftScope = leftScope;
        }

        public List<RuleDto> getBeMatchRules() {
            return beMatchRules;
        }

        public void setBeMatchRules(List<RuleDto> beMatchRules) {
            this.beMatchRules = beMatchRules;
        }

        public Map<String, String> getBpMemberYearMap() {
            return bpMemberYearMap;
        }

        public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
            this.bpMemberYearMap = bpMemberYearMap;
        }
    }
}
