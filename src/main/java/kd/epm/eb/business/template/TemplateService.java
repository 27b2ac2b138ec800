/*
 * Validates and saves templates and their styles through one shared instance. checkNumberUnique
 * and checkNameUnique reject a number or name already used by another template of the same model.
 * checkSelectedDimrelation rejects a dimension relation selection that mixes property and member
 * modes, repeats dimensions or forms a cycle; each check signals failure by throwing
 * KDBizException. saveTemplate reads the formula multilingual context from the page cache, then
 * saves the template, binds rules, refreshes linked report sections and stores formula settings
 * inside one transaction, and writes the context back to the page cache only after that succeeds.
 * The style methods hand off to TemplateProcessHelper.
 */
package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.templatestyle.EbTemplatestyleOrmConstant;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateFormulaSettingContext;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

public class TemplateService implements DynamicTemplateConstant, EbTemplatestyleOrmConstant {
    private static final Log log = LogFactory.getLog(TemplateService.class);

    private TemplateService() {
    }

    /**
     * Holder class: the JVM initialises it, and so creates the single instance, on the first
     * getInstance call, and class initialisation is thread-safe, so no locking is needed.
     */
    private static class InnerClass {
        private static final TemplateService instance = new TemplateService();
    }

    public static TemplateService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 保存模板的时候判断编码唯一性
     **/
    public void checkNumberUnique(Long templateId, Long modelId, String templateNumber) {
        QFilter numberFilter = new QFilter("model", "=", modelId);
        numberFilter.and(new QFilter("number", "=", templateNumber));
        // A null or zero id means the template has not been saved yet, so every template of the
        // model with this number counts as a clash; otherwise the template's own row is excluded,
        // e.g. re-saving template 5 with number T01 does not clash with row 5 itself.
        if (templateId != null && templateId.longValue() != 0L) {
            numberFilter.and(new QFilter("id", "!=", templateId));
        }
        if (QueryServiceHelper.exists("eb_templateentity", new QFilter[]{numberFilter})) {
            throw new KDBizException(ResManager.loadResFormat("同一体系下已经存在编码为“%1”的模板。", "DynamicTemplateEdit_0", "epm-eb-formplugin", templateNumber));
        }
    }

    /**
     * 保存模板的时候判断名称唯一性
     **/
    public void checkNameUnique(Long templateId, Long modelId, String templateName) {
        QFilter nameFilter = new QFilter("model", "=", modelId);
        nameFilter.and(new QFilter("name", "=", templateName));
        // Same rule as for the number: only other templates of the same model count as duplicates.
        if (templateId != null && templateId.longValue() != 0L) {
            nameFilter.and(new QFilter("id", "!=", templateId));
        }
        if (QueryServiceHelper.exists("eb_templateentity", new QFilter[]{nameFilter})) {
            throw new KDBizException(ResManager.loadResFormat("同一体系下已经存在名称为“%1”的模板。", "DynamicTemplateEdit_5", "epm-eb-formplugin", templateName));
        }
    }

    /**
     * 检查所选维度关系是否符合要求，是否可以保存
     * @param dimensionRelationIds 维度关系id
     * @param modelId 体系id
     * @param businessModelId 业务模型id
     */
    public void checkSelectedDimrelation(List<Long> dimensionRelationIds, Long modelId, Long businessModelId) {
        // A null or empty selection needs no checks and passes.
        if (CollectionUtils.isEmpty(dimensionRelationIds)) {
            return;
        }
        final Map<Object, DynamicObject> dimensionRelationMap = BusinessDataServiceHelper.loadFromCache(dimensionRelationIds.toArray(new Long[0]), "epm_dimensionrelation");
        List<DynamicObject> dimensionrelations = new ArrayList<>(dimensionRelationMap.values());
        // Ids are read back from the loaded objects, so the checks below see only the relations
        // the cache load returned.
        List<Long> relationIds = dimensionrelations.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // The three checks run in order and the first failing one throws, so a selection that both
        // mixes property and member modes and forms a cycle reports only the mixed-mode message.
        boolean dimPropertyNotSameType = DimensionRelationUtils.isDimPropertyNotSameType(modelId, businessModelId, relationIds);
        if (dimPropertyNotSameType) {
            throw new KDBizException(ResManager.loadResFormat("已选多个维度关系中，同一个维度不能同时存在按属性和按成员，请重新选择。",
                    "DynamicTemplateEdit_3", "epm-eb-formplugin"));
        }

        boolean dimRepeat = DimensionRelationUtils.isDimRepeat(modelId, businessModelId, relationIds);
        if (dimRepeat) {
            throw new KDBizException(ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。",
                    "DynamicTemplateEdit_2", "epm-eb-formplugin"));
        }

        boolean isCircle = DimensionRelationUtils.isCircle(modelId, businessModelId, relationIds);
        if (isCircle) {
            throw new KDBizException(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。",
                    "DimensionRelationPlugin_3", "epm-eb-formplugin"));
        }
    }

    /**
     * 获取当前数据集的businessmodel_id
     *
     * @param datasetObject 当前的数据集对象
     */
    public Long getBusinessmodelIdLong(DynamicObject datasetObject) {
        // A missing dataset yields null instead of throwing, so callers must handle a null
        // business model id.
        if (datasetObject == null) {
            return null;
        }
        return datasetObject.getLong("businessmodel_id");
    }

    /**
     * 保存模板
     * @param templateId 当前的模板id
     * @param templateObject 当前模板的动态对象
     */
    public void saveTemplate(Long templateId, DynamicObject templateObject, ITemplateModel templateModel,IPageCache pageCache) {
        // 模板优化-临时缓存期间需要处理的内容（保存前获取缓存，保存成功后设回缓存）
        TemplateFormulaSettingContext templateFormulaSettingContext = TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(pageCache);
        // The formula context is taken from the page cache before the transaction opens; all four
        // writes below share the transaction named saveTemplate.
        TXHandle required = TX.required("saveTemplate");
        try {
            // 保存模板
            SaveServiceHelper.save(new DynamicObject[]{templateObject});

            // 将上报规则 应用到新保存的模板上
            RuleRelationService.getInstance().bindRuleToTemplate(templateId);
            // 查询模板是否应用于报表看板，如果应用了，更新模板后，同步刷新
            AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);

            // 保存模板时，将模板中公式对多语言信息的缓存进行保存
            TemplateFormulaSettingHelper.saveToDb(templateFormulaSettingContext, templateModel.getModelId(), templateId, templateModel.getFormulaMap());
        } catch (Exception e) {
            // Any failure in the save, rule binding, report refresh or formula storage marks the
            // transaction for rollback and is rethrown, so the caller sees the original exception.
            required.markRollback();
            throw e;
        } finally {
            // Closing the handle in finally ends the transaction scope on both the success and
            // failure paths; the page cache is refreshed after this only when no exception
            // escaped.
            if (required != null) {
                required.close();
            }
        }

        //模板优化-保存完成后，将缓存中多语言信息进行更新
        TemplateFormulaSettingHelper.cacheTemplateFormulaSettingContext(pageCache,templateFormulaSettingContext);
    }

    /**
     * 保存模板样式
     * @param modelId 模型id
     * @param templateStylePojo 模板样式
     * @return 模板样式id
     */
    public Long saveTemplateStyle(Long modelId, TemplateStylePojo templateStylePojo) {
        return TemplateProcessHelper.saveTemplateStyle(modelId, templateStylePojo);
    }

    /**
     * 插入默认模板样式
     * @param modelId 模型id
     */
    public Long insertDefaultTemplateStylePojo(Long modelId) {
        return TemplateProcessHelper.insertDefaultTemplateStylePojo(modelId);
    }
}
