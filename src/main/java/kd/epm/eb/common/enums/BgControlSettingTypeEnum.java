/*
 * Fifteen control settings, each with a Chinese default name and an index from 1 to 15. getNumber
 * and getByNumber use the Java constant name, and getName fetches a display name through
 * ResManager.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预算控制方式：当期或累计，及累计的起止周期
 */
public enum BgControlSettingTypeEnum {

    MONTH("月度型", 1),
    QUARTER("季度型", 2),
    HALFYEAR("半年型", 3),
    YEAR("年度型", 4),
    MONTH_ADDUP("月累计", 5),
    QUARTER_ADDUP("季累计", 6),
    HALFYEAR_ADDUP("半年累计", 7),
    MONTH_HALFYEAR_ADDUP("月半年累计", 8),
    QUARTER_HALFYEAR_ADDUP("季半年累计", 9),
    MONTH_QUARTER_ADDUP("月季累计", 10),
    YEAR_MODEL_ADDIP("财年累计", 11),
    QUARTER_MODEL_ADDUP("模型季度累计", 12),
    MONTH_MODEL_ADDUP("模型月度累计", 13),
    MONTH_BY_YEAR_CURR_GROSS("年度总额按月控制", 14),
    WHOLE_PERIOD("全期间", 15);

    private final String name;
    private final int index;

    BgControlSettingTypeEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getNumber() {
        return name();
    }

    public int getIndex() {
        return index;
    }

    public static BgControlSettingTypeEnum getByNumber(String number) {
        for (BgControlSettingTypeEnum type : values()) {
            // Matching is against name(), the Java constant name, not the Chinese name field. Null
            // or unknown input returns null.
            if (type.name().equals(number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 控制方式的名称
     */
    public String getName() {
        // Resource keys are zero-based at index minus one. MONTH (index 1) uses key
        // BgControlSettingTypeEnum_0 and WHOLE_PERIOD (15) uses BgControlSettingTypeEnum_14, with
        // the stored Chinese text passed along.
        return ResManager.loadKDString(name, "BgControlSettingTypeEnum_" + (index - 1), "epm-eb-common");
    }
}
