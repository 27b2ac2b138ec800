/*
 * Wraps a model id with its model cache, fetched or created once in the constructor, and a
 * ModelPeriodUtils built from that cache. Dimensions and the EB flag are read from the cache on
 * each call.
 */
package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.Dimension;

/**
 * 控制所在的体系
 */
public class BizModel {

    private final Long id;
    private final IModelCacheHelper modelCache;
    private final ModelPeriodUtils periodUtils;

    public BizModel(Long modelId) {
        this.id = modelId;
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
        // isEBByModel is read once here, so periodUtils keeps the flag as it was at construction.
        this.periodUtils = new ModelPeriodUtils(modelCache, isEBByModel());
    }

    public Long getId() {
        return id;
    }

    /**
     * 体系是否按年、期间两个维度（否则按预算期间一个维度）
     */
    public boolean isEBByModel() {
        return modelCache.getModelobj().isModelByEB();
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /**
     * 体系的维度，按维度顺序
     */
    public List<Dimension> getDimensions() {
        // Builds a new list of new Dimension objects carrying only each cached dimension's number,
        // so changing the returned list does not touch the cache.
        List<Dimension> dimensions = new ArrayList<>();
        modelCache.getDimensionList().forEach(dimension -> dimensions.add(new Dimension(dimension.getNumber())));
        return dimensions;
    }

    public ModelPeriodUtils getPeriodUtils() {
        return periodUtils;
    }
}
