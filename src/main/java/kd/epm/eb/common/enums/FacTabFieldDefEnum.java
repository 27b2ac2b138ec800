/*
 * One constant naming the money field; getField returns the column name string "fmoney".
 */
package kd.epm.eb.common.enums;

/**
 * 事实表字段（立方度量）
 */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("fmoney");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
