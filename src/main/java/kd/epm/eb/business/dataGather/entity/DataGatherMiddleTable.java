/*
 * A mutable row of the data-gather middle table, filled one field at a time by
 * DataGatherGLMiddleTableService.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One row of the data-gather middle table: an amount of one org, account and budget period.
 */
public class DataGatherMiddleTable implements Serializable {

    private Long orgId;
    private String account;
    /**
     * Budget period number; null when the ledger period is absent from the collect scheme's period
     * map.
     */
    private String period;
    /**
     * Set to zero when the ledger row has no endlocal value.
     */
    private BigDecimal amount;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
