package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 各体系的成员属性缓存
 */
public class MemberPropCacheService {

    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHES.computeIfAbsent(modelId, MemberPropCache::new);
    }
}
