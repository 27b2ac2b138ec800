/*
 * Works out which dimensions of a model have member permissions recorded, and wraps them as
 * one-dimension groups for a business model. getPermControlDim collects the dimension numbers
 * found in eb_dimmembperm and keeps the cached dimensions that carry them. getPermControlDimGroup
 * filters that list by the business model's dimensions.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * 成员权限控制的维度：体系中记录了成员权限（eb_dimmembperm）的维度，每个维度单独成一个定向维度集
 */
public class DimMembPermUtil {

    /**
     * 体系中受成员权限控制的维度，按维度顺序
     */
    public static List<Dimension> getPermControlDim(Long modelId) {
        // A set collapses the repeated dimension numbers that several permission rows share.
        Set<String> dimNumbers = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimmembperm", "dimension", new QFilter("model", "=", modelId).toArray())) {
            dimNumbers.add(row.getString("dimension"));
        }
        List<Dimension> dimensions = new ArrayList<>(dimNumbers.size());
        // Walking the cached dimension list rather than the set gives the model's dimension order.
        // Recorded numbers with no cached dimension are dropped.
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (dimNumbers.contains(dimension.getNumber())) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    /**
     * 业务模型的定向维度集：其数据集中受成员权限控制的维度
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        Set<String> busModelDims = new HashSet<>(16);
        // Only membership matters here, so a set gives constant-time checks.
        ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId).forEach(e -> busModelDims.add(e.getNumber()));
        List<PermDimGroup> groups = new ArrayList<>(16);
        for (Dimension dimension : getPermControlDim(modelId)) {
            if (busModelDims.contains(dimension.getNumber())) {
                // Each qualifying dimension gets its own group. A model with no permission rows,
                // or none in the business model, yields an empty list.
                groups.add(new PermDimGroup(Collections.singletonList(dimension.getNumber())));
            }
        }
        return groups;
    }
}
