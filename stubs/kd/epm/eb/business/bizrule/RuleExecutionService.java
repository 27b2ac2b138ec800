// Stand-in for the business-rule engine's chain run: finds the enabled rules that the changed cells trigger and logs the run (eb_ruleexeclog).
package kd.epm.eb.business.bizrule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;

public class RuleExecutionService {

    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the chain from the given rule, or from every rule the changed cells trigger when ruleId is null;
     * returns the numbers of the rules run.
     */
    public Set<String> executeRuleChain(Long ruleId, Long datasetId, long modelId, List<BGCell> cells, String executeType) {
        Set<String> ruleNumbers = new LinkedHashSet<>();
        RuleFindService ruleFindService = RuleFindService.getInstance();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViews = modelCache.getViewsByDataSet(datasetId);
        DynamicObject[] enabledRules = ruleFindService.loadRules(modelId, datasetId);
        for (BGCell cell : cells) {
            for (DynamicObject rule : ruleFindService.findRules(modelCache, enabledRules, cell.getMemberMap(), dimViews)) {
                if (ruleId == null || ruleId == rule.getLong("id")) {
                    ruleNumbers.add(rule.getString("number"));
                }
            }
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeclog");
        log.set("model", modelId);
        log.set("dataset", datasetId);
        log.set("executetype", executeType);
        log.set("cellcount", cells.size());
        log.set("rules", String.join(",", ruleNumbers));
        SaveServiceHelper.save(new DynamicObject[] {log});
        return ruleNumbers;
    }
}
