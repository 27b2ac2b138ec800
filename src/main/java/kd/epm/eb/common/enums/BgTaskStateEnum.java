/*
 * Three report states with string numbers "0" to "2". Each display name comes from ResManager
 * under the constant's resId, and getNameByNumber turns a stored number into that display name.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * States of a budget report process (eb_reportprocess.status).
 */
public enum BgTaskStateEnum {

    INCOMPLETE("0", "未完成", "BgTaskStateEnum_0"),
    SUBMIT("1", "已提交", "BgTaskStateEnum_1"),
    COMPLETE("2", "已完成", "BgTaskStateEnum_2");

    private final String number;
    private final String name;
    private final String resId;

    BgTaskStateEnum(String number, String name, String resId) {
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "epm-eb-common");
    }

    /** The state's display name, or null for an unknown number. */
    public static String getNameByNumber(String number) {
        for (BgTaskStateEnum state : values()) {
            // A linear scan over the three states: "1" yields the SUBMIT name, while null or any
            // other number falls through to null.
            if (state.number.equals(number)) {
                return state.getName();
            }
        }
        return null;
    }
}
