package kd.epm.eb.control.impl;

/**
 * 控制开关
 */
public class ControlManager {

    private boolean userRequest;
    private boolean forPlugin;
    private boolean negativeOcc;
    private boolean calcBalance = true;
    private boolean standard = true;
    private boolean occupation;
    private boolean execute;
    private boolean queryBalance;
    private boolean validBalance;
    private Boolean delEntry;

    public boolean isUserRequest() {
        return userRequest;
    }

    public void setUserRequest(boolean userRequest) {
        this.userRequest = userRequest;
    }

    public boolean isForPlugin() {
        return forPlugin;
    }

    public void setForPlugin(boolean forPlugin) {
        this.forPlugin = forPlugin;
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

    public boolean isQueryBalance() {
        return queryBalance;
    }

    public void setQueryBalance(boolean queryBalance) {
        this.queryBalance = queryBalance;
    }

    public boolean isValidBalance() {
        return validBalance;
    }

    public void setValidBalance(boolean validBalance) {
        this.validBalance = validBalance;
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
