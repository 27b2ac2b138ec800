package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.eventbus.event.MemberChangeEvent;

/**
 * 数据锁定服务；锁定数据按体系缓存，成员变动时清除该体系的缓存
 */
public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    /** 体系 id → 该体系的锁定数据缓存 */
    private final Map<Long, Map<Object, Object>> cache = new ConcurrentHashMap<>();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    public void clearCache(MemberChangeEvent event) {
        cache.remove(event.getModelId());
    }
}
