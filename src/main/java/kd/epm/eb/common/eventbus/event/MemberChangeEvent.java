/*
 * Immutable event carrying only the model id, which is fixed at construction.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 维度成员变动事件
 */
public class MemberChangeEvent {

    private final Long modelId;

    public MemberChangeEvent(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
