/*
 * Maps two bill states to the one-letter codes that getShortNumber returns; no lookup from a code
 * back to its constant exists here.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单的单据状态（billstatus 字段保存其简码）
 */
public enum AdjustBillStateEnum {
    SUBMIT("B"),
    AUDITING("C");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
