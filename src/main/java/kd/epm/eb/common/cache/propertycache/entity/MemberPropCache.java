/*
 * Answers property questions for one model by querying the database on every call, with nothing
 * cached here. One query finds a dimension's custom property value by number. The other finds the
 * members whose property entries hold a given value, then resolves them through the model cache's
 * Dimension so they come from the requested view's tree.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 一个体系的成员属性：维度的自定义属性值（eb_custompropertyvalue）与带有属性值的成员（成员的 propertyentry）
 */
public class MemberPropCache {

    private final Long modelId;

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * 维度下编码为 valueNumber 的属性值；没有时为 null
     */
    public CustomPropertyValue getPropertyValue(String dimNumber, String valueNumber) {
        // Filters by model and dimension number through the property, then by the value's own
        // number.
        DynamicObject row = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id,number,name,dseq",
                new QFilter("property.model", "=", modelId).and("property.dimension.number", "=", dimNumber)
                        .and("number", "=", valueNumber).toArray());
        return row == null ? null : new CustomPropertyValue(row.getLong("id"), row.getString("number"), row.getString("name"), row.getInt("dseq"));
    }

    /**
     * 视图中带有该属性值的成员
     */
    public List<Member> getMembersByPropValues(Long dimensionId, Long viewId, Long propValueId) {
        List<Member> members = new ArrayList<>();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = null;
        // Linear scan of the model's dimensions, matching by id.
        for (Dimension candidate : modelCache.getDimensionList()) {
            if (candidate.getId().equals(dimensionId)) {
                dimension = candidate;
            }
        }
        if (dimension == null) {
            // An unknown dimension id returns an empty list without querying members.
            return members;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("propertyentry.propertyvalue", "=", propValueId);
        // Same rule as when loading a dimension's members: preset dimensions are filtered by model
        // only.
        if (!dimension.isPreset()) {
            filter.and("dimension", "=", dimensionId);
        }
        for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()), "number", filter.toArray())) {
            // Members that are not in the view's tree are skipped; a null view means the
            // dimension's own tree.
            Member member = dimension.getMember(viewId, row.getString("number"));
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }
}
