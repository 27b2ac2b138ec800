package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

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

    /**
     * 控制方式的名称
     */
    public String getName() {
        switch (this) {
            case MONTH:
                return ResManager.loadKDString("月度型", "BgControlSettingTypeEnum_0", "epm-eb-common");
            case QUARTER:
                return ResManager.loadKDString("季度型", "BgControlSettingTypeEnum_1", "epm-eb-common");
            case HALFYEAR:
                return ResManager.loadKDString("半年型", "BgControlSettingTypeEnum_2", "epm-eb-common");
            case YEAR:
                return ResManager.loadKDString("年度型", "BgControlSettingTypeEnum_3", "epm-eb-common");
            case MONTH_ADDUP:
                return ResManager.loadKDString("月累计", "BgControlSettingTypeEnum_4", "epm-eb-common");
            case QUARTER_ADDUP:
                return ResManager.loadKDString("季累计", "BgControlSettingTypeEnum_5", "epm-eb-common");
            case HALFYEAR_ADDUP:
                return ResManager.loadKDString("半年累计", "BgControlSettingTypeEnum_6", "epm-eb-common");
            case MONTH_HALFYEAR_ADDUP:
                return ResManager.loadKDString("月半年累计", "BgControlSettingTypeEnum_7", "epm-eb-common");
            case QUARTER_HALFYEAR_ADDUP:
                return ResManager.loadKDString("季半年累计", "BgControlSettingTypeEnum_8", "epm-eb-common");
            case MONTH_QUARTER_ADDUP:
                return ResManager.loadKDString("月季累计", "BgControlSettingTypeEnum_9", "epm-eb-common");
            case YEAR_MODEL_ADDIP:
                return ResManager.loadKDString("财年累计", "BgControlSettingTypeEnum_10", "epm-eb-common");
            case QUARTER_MODEL_ADDUP:
                return ResManager.loadKDString("模型季度累计", "BgControlSettingTypeEnum_11", "epm-eb-common");
            case MONTH_MODEL_ADDUP:
                return ResManager.loadKDString("模型月度累计", "BgControlSettingTypeEnum_12", "epm-eb-common");
            case MONTH_BY_YEAR_CURR_GROSS:
                return ResManager.loadKDString("年度总额按月控制", "BgControlSettingTypeEnum_13", "epm-eb-common");
            default:
                return ResManager.loadKDString("全期间", "BgControlSettingTypeEnum_14", "epm-eb-common");
        }
    }
}
