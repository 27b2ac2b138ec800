/*
 * Bundles the write flags for an olap save. A new instance checks write permission, skips locked
 * cells rather than failing, and overwrites existing values.
 */
package kd.epm.eb.common.olapdao;

/**
 * olap 写入选项
 */
public class OlapWriteOption {

    /** 校验成员写权限 */
    private boolean validPerm = true;
    /** 数据被锁定时抛错；否则跳过被锁定的单元格 */
    private boolean dataLockThrowErr;
    /** 增量写入（加到原值上）；否则覆盖 */
    private boolean increment;

    public boolean isValidPerm() {
        return validPerm;
    }

    /**
     * The default is true, so permission checks must be turned off explicitly.
     */
    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    public boolean isDataLockThrowErr() {
        return dataLockThrowErr;
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }
}
