/*
 * Immutable event carrying only the model id, which is fixed at construction.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 成员属性值变动事件
 */
public class PropValueChangeEvent {

    private final Long modelId;

    public PropValueChangeEvent(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}
