/*
 * Static read-only queries over template data: templates keyed by id from the new or old template
 * entity, the exclusive dimension number set for a model's template, and raw id/data rows of
 * templates.
 */
package kd.epm.eb.business.template;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

public class TemplateUtils {

    /**
     * 查询模板的id/名称/编码/模板类型
     * @param isNewEb 是否新版EB
     * @param builder 查询模板的条件
     * @return 模板的id/名称/编码/模板类型
     */
    public static  Map<Long,DynamicObject> queryTemplate(boolean isNewEb, QFBuilder builder){
        return queryTemplate(isNewEb, builder, "id,name,number,templatetype");
    }

    public static  Map<Long,DynamicObject> queryTemplate(boolean isNewEb, QFBuilder builder, String select){
        // Without a builder or any filter it returns an empty map instead of querying every
        // template.
        if (builder == null || builder.getFilters().isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection query=null;
        if (isNewEb){
            query = QueryServiceHelper.query("eb_templateentity_bg", select, builder.toArray());
        }else{
            query = QueryServiceHelper.query("eb_templateentity", select, builder.toArray());
        }

        // The select list must include id, since each row is keyed by it; Collectors.toMap throws
        // IllegalStateException if two rows share an id.
        return query.stream().collect(Collectors.toMap(e-> e.getLong("id"), e -> e));
    }

    public static String queryExclusiveDim(Long modelId,Long templateId){
        DynamicObject eb_setexclusive = QueryServiceHelper.queryOne("eb_setexclusive", "dimension.number",
                new QFilter("model", "=", modelId).and("template", "=", templateId).toArray());
        // When no exclusive setting matches the model and template, callers get an empty string,
        // not null.
        if (eb_setexclusive != null) {
            return eb_setexclusive.getString("dimension.number");
        }
        return "";
    }

    /**
     * 根据过滤条件查询多个模板的data字段
     *
     * @param qFilters 过滤条件
     */
    public static DynamicObjectCollection queryTemplateDataByFilters(QFilter[] qFilters) {
        DynamicObjectCollection templateDatas = QueryServiceHelper.query("eb_templateentity", "id,data", qFilters);
        return templateDatas;
    }

}
