/*
 * Mutable switches that steer one control run, read and written through the getters and setters.
 * calcBalance and standard start true, negativeOcc, occupation and execute start false, and
 * delEntry starts null.
 */
package kd.epm.eb.control.impl;

/**
 * 控制开关（用户请求、插件调用、查询余额、校验余额的标记无人读取，不保存）
 */
public class ControlManager {

    private boolean negativeOcc;
    /**
     * Defaults to true, so balances are checked unless a caller turns this off.
     */
    private boolean calcBalance = true;
    /**
     * Defaults to true, the bill-object form.
     */
    private boolean standard = true;
    private boolean occupation;
    private boolean execute;
    /**
     * A Boolean rather than a boolean, so null stays distinct from an explicit false when no
     * caller has set it.
     */
    private Boolean delEntry;

    public void setUserRequest(boolean userRequest) {
    }

    public void setForPlugin(boolean forPlugin) {
    }

    /**
     * 负数占用：冲回
     */
    public boolean isNegativeOcc() {
        return negativeOcc;
    }

    public void setNegativeOcc(boolean negativeOcc) {
        this.negativeOcc = negativeOcc;
    }

    /**
     * 是否校验余额
     */
    public boolean isCalcBalance() {
        return calcBalance;
    }

    public void setCalcBalance(boolean calcBalance) {
        this.calcBalance = calcBalance;
    }

    /**
     * 标准单据（按单据对象）还是外部系统传入的数据
     */
    public boolean isStandard() {
        return standard;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    public boolean isOccupation() {
        return occupation;
    }

    public void setOccupation(boolean occupation) {
        this.occupation = occupation;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public void setQueryBalance(boolean queryBalance) {
    }

    public void setValidBalance(boolean validBalance) {
    }

    /**
     * 是否删除本次未传入的分录的控制记录
     */
    public Boolean getDelEntry() {
        return delEntry;
    }

    public void setDelEntry(Boolean delEntry) {
        this.delEntry = delEntry;
    }
}
