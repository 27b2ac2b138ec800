package kd.epm.eb.common.helper.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.orm.templatestyle.EbTemplatestyleOrmConstant;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Template styles of a model, kept as eb_templatestyle rows.
 */
public class TemplateProcessHelper implements EbTemplatestyleOrmConstant {

    private static final String DEFAULT_STYLE_NUMBER = "default";

    /**
     * Saves the style under the model: a style with an id replaces that row, one without gets a
     * new row.
     * @return the style's id
     */
    public static Long saveTemplateStyle(Long modelId, TemplateStylePojo templateStylePojo) {
        DynamicObject style = BusinessDataServiceHelper.newDynamicObject(EB_TEMPLATESTYLE);
        if (IDUtils.isNotNull(templateStylePojo.getId())) {
            style.set("id", templateStylePojo.getId());
        }
        style.set(STYLE_MODEL, modelId);
        style.set(STYLE_NUMBER, templateStylePojo.getNumber());
        style.set(STYLE_NAME, templateStylePojo.getName());
        style.set(STYLE_CONTENT, templateStylePojo.getContent());
        style.set(STYLE_ISDEFAULT, templateStylePojo.isDefault());
        SaveServiceHelper.save(new DynamicObject[]{style});
        templateStylePojo.setId(style.getLong("id"));
        return templateStylePojo.getId();
    }

    /**
     * Gives the model its default style unless it has one already.
     * @return the default style's id
     */
    public static Long insertDefaultTemplateStylePojo(Long modelId) {
        DynamicObject exist = QueryServiceHelper.queryOne(EB_TEMPLATESTYLE, "id",
                new QFilter(STYLE_MODEL, "=", modelId).and(STYLE_ISDEFAULT, "=", true).toArray());
        if (exist != null) {
            return exist.getLong("id");
        }
        TemplateStylePojo pojo = new TemplateStylePojo();
        pojo.setNumber(DEFAULT_STYLE_NUMBER);
        pojo.setName(ResManager.loadKDString("默认样式", "TemplateProcessHelper_0", "epm-eb-common"));
        pojo.setDefault(true);
        return saveTemplateStyle(modelId, pojo);
    }
}
