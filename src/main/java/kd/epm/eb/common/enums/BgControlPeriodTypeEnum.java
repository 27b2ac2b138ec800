/*
 * Period types, each with a numeric index and a string number equal to the constant name;
 * getByNumber scans all constants in turn.
 */
package kd.epm.eb.common.enums;

/**
 * 预算控制的期间类型
 */
public enum BgControlPeriodTypeEnum {

    MONTH("MONTH", 1),
    QUARTER("QUARTER", 2),
    HALFYEAR("HALFYEAR", 3),
    YEAR("YEAR", 4);

    private final String number;
    private final int index;

    BgControlPeriodTypeEnum(String number, int index) {
        this.number = number;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static BgControlPeriodTypeEnum getByNumber(String number) {
        for (BgControlPeriodTypeEnum type : values()) {
            // equals is called on the constant's number, so a null argument simply never matches.
            // Both null and an unknown number such as "WEEK" return null.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
