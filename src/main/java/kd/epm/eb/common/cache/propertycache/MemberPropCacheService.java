/*
 * Returns a new MemberPropCache for the model on each call; nothing is kept between calls.
 */
package kd.epm.eb.common.cache.propertycache;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 各体系的成员属性缓存
 */
public class MemberPropCacheService {

    public static MemberPropCache getOrCreate(Long modelId) {
        return new MemberPropCache(modelId);
    }
}
