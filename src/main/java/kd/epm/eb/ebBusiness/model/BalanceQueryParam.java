package kd.epm.eb.ebBusiness.model;

import com.alibaba.fastjson.JSON;
import java.io.Serializable;

/**
 * A general-ledger balance query: one period for a set of orgs. Its toString() is the JSON text
 * that the ledger's balance service reads.
 */
public class BalanceQueryParam implements Serializable {

    private Long periodId;
    private long[] orgIds;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
