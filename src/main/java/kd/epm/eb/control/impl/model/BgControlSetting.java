/*
 * Describes how a balance is controlled. The setting type, period type and current-period flag are
 * fixed at construction, while noCtrl and beyond can be changed later and start false.
 */
package kd.epm.eb.control.impl.model;

import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;

/**
 * 控制方式：控制类型（当期、累计...）、期间类型，以及是否只控当期
 */
public class BgControlSetting {

    private final BgControlSettingTypeEnum settingType;
    private final BgControlPeriodTypeEnum periodType;
    private final boolean currPeriod;
    /**
     * False by default, so control applies unless a caller sets it.
     */
    private boolean noCtrl;
    /**
     * False by default, so going over budget is not allowed unless set.
     */
    private boolean beyond;

    public BgControlSetting(BgControlSettingTypeEnum settingType, BgControlPeriodTypeEnum periodType, boolean currPeriod) {
        this.settingType = settingType;
        this.periodType = periodType;
        this.currPeriod = currPeriod;
    }

    public BgControlSettingTypeEnum getSettingType() {
        return settingType;
    }

    public BgControlPeriodTypeEnum getPeriodType() {
        return periodType;
    }

    /**
     * 只控当期：不跨期间累计
     */
    public boolean isCurrPeriod() {
        return currPeriod;
    }

    /**
     * 不控制：只算余额，不按余额控制
     */
    public boolean isNoCtrl() {
        return noCtrl;
    }

    public void setNoCtrl(boolean noCtrl) {
        this.noCtrl = noCtrl;
    }

    /**
     * 允许超出预算：超出时只提示，不禁止
     */
    public boolean isBeyond() {
        return beyond;
    }

    public void setBeyond(boolean beyond) {
        this.beyond = beyond;
    }
}
