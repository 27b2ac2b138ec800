/*
 * Status values are strings: "0" for saved and "1" for decomposed.
 */
package kd.epm.eb.common.enums.task;

/**
 * 分解记录状态
 */
public enum TaskDecomposeStatus {
    SAVE("0"),
    DECOMPOSED("1");

    private final String value;

    TaskDecomposeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
