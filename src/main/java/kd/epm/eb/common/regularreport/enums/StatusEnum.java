/*
 * Maps each status to the string code it is stored as; DRAFT is "0".
 */
package kd.epm.eb.common.regularreport.enums;

/**
 * 定期上报调整集成状态
 */
public enum StatusEnum {
    DRAFT("0");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
