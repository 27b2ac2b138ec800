package kd.epm.eb.business.templateperm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.UserUtils;

public class TemplatePermServiceHelper {

    /**
     * The current user's template permissions in a model (eb_templateperm rows: template 0 means all
     * templates, entity 0 all entities). templateIds, when given, narrows the templates; only the
     * given entities (or all-entity grants) are kept, per template.
     */
    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType,
            Set<Long> templateIds, Set<Long> entityIds, Long entityViewId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("templatetype", "=", templateType.getType());
        filter.and("user", "=", UserUtils.getUserId());
        TemplateUserQueryResult result = new TemplateUserQueryResult();
        for (DynamicObject perm : QueryServiceHelper.query("eb_templateperm", "template,entity", filter.toArray())) {
            long templateId = perm.getLong("template");
            long entityId = perm.getLong("entity");
            if (templateId == 0L) {
                result.setHasAllPerm(true);
                continue;
            }
            if (templateIds != null && !templateIds.contains(templateId)) {
                continue;
            }
            if (entityId == 0L || entityIds.contains(entityId)) {
                result.getTemplateEntityMap().computeIfAbsent(templateId, k -> new HashSet<>(16)).add(entityId);
            }
        }
        return result;
    }
}
