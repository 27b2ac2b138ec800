/*
 * Factory that builds a new ModelCacheHelper on each call and holds no state of its own.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 体系缓存的入口。每次取得的缓存在首次用到某部分时才读库，因此库中的修改在下一次取缓存时即可见。
 */
public class ModelCacheContext {

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return new ModelCacheHelper(modelId);
    }
}
