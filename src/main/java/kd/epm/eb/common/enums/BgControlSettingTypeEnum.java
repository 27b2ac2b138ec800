package kd.epm.eb.common.enums;

/**
 * 预算控制方式：当期或累计，及累计的起止周期
 */
public enum BgControlSettingTypeEnum {

    MONTH("MONTH", 1),
    QUARTER("QUARTER", 2),
    HALFYEAR("HALFYEAR", 3),
    YEAR("YEAR", 4),
    MONTH_ADDUP("MONTH_ADDUP", 5),
    QUARTER_ADDUP("QUARTER_ADDUP", 6),
    HALFYEAR_ADDUP("HALFYEAR_ADDUP", 7),
    MONTH_HALFYEAR_ADDUP("MONTH_HALFYEAR_ADDUP", 8),
    QUARTER_HALFYEAR_ADDUP("QUARTER_HALFYEAR_ADDUP", 9),
    MONTH_QUARTER_ADDUP("MONTH_QUARTER_ADDUP", 10),
    YEAR_MODEL_ADDIP("YEAR_MODEL_ADDIP", 11),
    QUARTER_MODEL_ADDUP("QUARTER_MODEL_ADDUP", 12),
    MONTH_MODEL_ADDUP("MONTH_MODEL_ADDUP", 13),
    MONTH_BY_YEAR_CURR_GROSS("MONTH_BY_YEAR_CURR_GROSS", 14),
    WHOLE_PERIOD("WHOLE_PERIOD", 15);

    private final String number;
    private final int index;

    BgControlSettingTypeEnum(String number, int index) {
        this.number = number;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }

    public static BgControlSettingTypeEnum getByNumber(String number) {
        for (BgControlSettingTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
