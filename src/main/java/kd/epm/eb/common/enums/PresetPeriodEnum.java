/*
 * Indexes run from 1 to 3 in declaration order, so each one equals the constant's ordinal plus
 * one.
 */
package kd.epm.eb.common.enums;

/**
 * 模型的预置期间类型（模型 sysperiod 字段保存其序号）
 */
public enum PresetPeriodEnum {
    MONTH(1),
    QUARTER(2),
    HALFYEAR(3);

    private final int index;

    PresetPeriodEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
