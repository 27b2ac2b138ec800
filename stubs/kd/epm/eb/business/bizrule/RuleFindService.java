// Stand-in for the business-rule engine's rule lookup: the enabled rules kept in the store (eb_bizrule) whose range covers a cell.
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

public class RuleFindService {

    private static final RuleFindService INSTANCE = new RuleFindService();

    public static RuleFindService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether an enabled rule of the model and dataset covers the cell (dimension number → member number).
     */
    public boolean checkCellDetailHasRule(Long modelId, Long datasetId, Map<String, String> cell, Map<String, Long> dimViews) {
        return !findRules(modelId, datasetId, cell, dimViews).isEmpty();
    }

    /**
     * The enabled rules of the model and dataset whose every range row (dimension, member, range) holds the
     * cell's member of that dimension; a rule without range rows covers every cell of its dataset.
     */
    List<DynamicObject> findRules(Long modelId, Long datasetId, Map<String, String> cell, Map<String, Long> dimViews) {
        return findRules(ModelCacheContext.getOrCreate(modelId), loadRules(modelId, datasetId), cell, dimViews);
    }

    /**
     * The enabled rules of the model and dataset.
     */
    DynamicObject[] loadRules(Long modelId, Long datasetId) {
        return BusinessDataServiceHelper.load("eb_bizrule", "", new QFilter("model", "=", modelId)
                .and("dataset", "=", datasetId).and("enable", "=", Boolean.TRUE).toArray());
    }

    /**
     * The given rules whose every range row (dimension, member, range) holds the cell's member of that dimension;
     * a rule without range rows covers every cell.
     */
    List<DynamicObject> findRules(IModelCacheHelper modelCache, DynamicObject[] enabledRules, Map<String, String> cell, Map<String, Long> dimViews) {
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : enabledRules) {
            boolean covered = true;
            for (DynamicObject range : rule.getDynamicObjectCollection("rangeentry")) {
                String dim = range.getString("dimension");
                String number = cell.get(dim);
                Long viewId = dimViews == null ? null : dimViews.get(dim);
                covered = number != null && modelCache.getMember(dim, viewId, range.getString("member"), range.getInt("range"))
                        .stream().map(Member::getNumber).anyMatch(number::equals);
                if (!covered) {
                    break;
                }
            }
            if (covered) {
                rules.add(rule);
            }
        }
        return rules;
    }
}
