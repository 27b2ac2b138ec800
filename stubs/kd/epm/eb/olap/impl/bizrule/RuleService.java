// Stand-in for the business-rule engine's rule service: a model's rule rows from the store, cached per model.
package kd.epm.eb.olap.impl.bizrule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads each model's rule rows once and serves them from a shared cache until removed.
 */
public class RuleService {

    private static final RuleService INSTANCE = new RuleService();

    private final Map<Long, DynamicObject[]> ruleCache = new ConcurrentHashMap<>();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getRulesByModel(Long modelId) {
        return ruleCache.computeIfAbsent(modelId,
                id -> BusinessDataServiceHelper.load("eb_bizrule", "id,number", new QFilter("model", "=", id).toArray()));
    }

    public void deleteRuleFromCacheByModel(Long modelId) {
        ruleCache.remove(modelId);
    }
}
