// Stand-in for the business-rule engine's template binding: links the model's report rules to a saved template.
package kd.epm.eb.business.bizrule;

import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RuleRelationService {

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    /** Adds an eb_rulerelation row (model, rule, template) for each eb_reportrule of the template's model not yet bound. */
    public void bindRuleToTemplate(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,model", new QFilter("id", "=", templateId).toArray());
        if (template == null) {
            return;
        }
        long modelId = template.getLong("model");
        Set<Long> bound = QueryServiceHelper.query("eb_rulerelation", "rule", new QFilter("template", "=", templateId).toArray())
                .stream().map(row -> row.getLong("rule")).collect(Collectors.toSet());
        for (DynamicObject rule : QueryServiceHelper.query("eb_reportrule", "id", new QFilter("model", "=", modelId).toArray())) {
            if (bound.contains(rule.getLong("id"))) {
                continue;
            }
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("eb_rulerelation");
            relation.set("model", modelId);
            relation.set("rule", rule.getLong("id"));
            relation.set("template", templateId);
            SaveServiceHelper.save(new DynamicObject[]{relation});
        }
    }
}
