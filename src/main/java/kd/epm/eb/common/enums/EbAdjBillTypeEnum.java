/*
 * Two bill types keyed by the string numbers "1" and "2". getEnum maps a stored number back to its
 * constant, and getName fetches the display name through ResManager with resKey.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整单的单据类型（单据 billtype 字段保存其编码）：调整单、调剂单
 */
public enum EbAdjBillTypeEnum {
    adjust("1", "调整单", "EbAdjBillTypeEnum_0"),
    adjpst("2", "调剂单", "EbAdjBillTypeEnum_1");

    private final String number;
    private final String name;
    private final String resKey;

    EbAdjBillTypeEnum(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "epm-eb-common");
    }

    /**
     * 按编码取单据类型；未知编码为 null
     */
    public static EbAdjBillTypeEnum getEnum(String number) {
        for (EbAdjBillTypeEnum type : values()) {
            // Null input never matches because equals is called on the constant's number, so it
            // returns null just like an unknown code.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
