/*
 * Immutable event that pairs a name with a payload. The payload is a mutable bean whose modelId is
 * set after construction and stays null until then.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 缓存重载事件：事件名与载荷（模型 id）
 */
public class CacheReloadEvent {

    private final String name;

    private final CacheReloadPayload payload;

    public CacheReloadEvent(String name, CacheReloadPayload payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public CacheReloadPayload getPayload() {
        return payload;
    }

    /**
     * Static nested class, so a payload can be created and filled before the event that carries it
     * exists.
     */
    public static class CacheReloadPayload {

        private Long modelId;

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }
    }
}
