/*
 * Bundles the settings for a float query. A new instance fails on overflow, applies calculation
 * rules, uses the old float algorithm and has no row limit.
 */
package kd.epm.eb.common.olapdao;

/**
 * 浮动查询选项
 */
public class OlapFloatOption {

    /** 超过行数上限时是否报错；不报错时只取上限内的行 */
    private boolean dataOverLimitThrowErr = true;
    /** 是否按计算规则算出上级的数 */
    private boolean needCalcRule = true;
    /** 是否用新的浮动算法 */
    private boolean floatNew;
    /** 行数上限，0 为不限 */
    private long floatRowCnt;

    public boolean isDataOverLimitThrowErr() {
        return dataOverLimitThrowErr;
    }

    /**
     * Setting false makes an over-limit query keep rows up to floatRowCnt instead of failing.
     */
    public void setDataOverLimitThrowErr(boolean dataOverLimitThrowErr) {
        this.dataOverLimitThrowErr = dataOverLimitThrowErr;
    }

    public void setNeedCalcRule(boolean needCalcRule) {
        this.needCalcRule = needCalcRule;
    }

    public void setFloatNew(boolean floatNew) {
        this.floatNew = floatNew;
    }

    public long getFloatRowCnt() {
        return floatRowCnt;
    }

    public void setFloatRowCnt(long floatRowCnt) {
        this.floatRowCnt = floatRowCnt;
    }
}
