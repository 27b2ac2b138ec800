/*
 * Only the saved status, value "0", is defined; getValue returns that string.
 */
package kd.epm.eb.common.enums.task;

/**
 * 下达记录状态
 */
public enum TaskDispatchStatusEnum {
    SAVE("0");

    private final String value;

    TaskDispatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
