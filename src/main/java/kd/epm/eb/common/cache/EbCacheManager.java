/*
 * One shared instance whose only method hands a cache reload event to the event bus; it keeps no
 * cache state itself, and any reload work is done by the bus's subscribers.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.eventbus.EbEventBus;
import kd.epm.eb.common.eventbus.event.CacheReloadEvent;

/**
 * 缓存管理：缓存重载事件经事件总线广播给各缓存持有者
 */
public class EbCacheManager {

    private static final EbCacheManager INSTANCE = new EbCacheManager();

    public static EbCacheManager getInstance() {
        return INSTANCE;
    }

    public void broadcastCache(CacheReloadEvent event) {
        EbEventBus.post(event);
    }
}
