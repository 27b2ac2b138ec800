/*
 * Holds one detail line's dimension members, its dataset, its custom dimensions and two amounts.
 * Both amounts start at BigDecimal.ZERO rather than null, so totals over lines that were never
 * filled in add nothing. The row field ties the object back to its position in the bill's entry.
 */
package kd.epm.eb.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 调整单明细（adjdetailentity）的一行：一个分录行在一个预算期间上的调整
 */
public class AdjustBillDetail {

    /** 分录行号，从 0 开始 */
    private int row;
    private BasicData budgetPeriod;
    private BasicData entity;
    private BasicData account;
    private BasicData metric;
    private BasicData ic;
    /**
     * The dataset is stored per line, so lines of one bill can each point to a different dataset.
     */
    private Long datasetId;
    /**
     * A mutable list returned by reference, so callers add CustomDim entries to it directly.
     */
    private List<CustomDim> customDimList = new ArrayList<>();
    /**
     * Defaults to zero, so arithmetic on an untouched line raises no NullPointerException; calling
     * setAdjustData(null) removes that protection.
     */
    private BigDecimal adjustData = BigDecimal.ZERO;
    private BigDecimal submitValue = BigDecimal.ZERO;
    /**
     * Free text with no default, so it stays null until set.
     */
    private String groupNum;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public BasicData getBudgetPeriod() {
        return budgetPeriod;
    }

    public void setBudgetPeriod(BasicData budgetPeriod) {
        this.budgetPeriod = budgetPeriod;
    }

    public BasicData getEntity() {
        return entity;
    }

    public void setEntity(BasicData entity) {
        this.entity = entity;
    }

    public BasicData getAccount() {
        return account;
    }

    public void setAccount(BasicData account) {
        this.account = account;
    }

    public BasicData getMetric() {
        return metric;
    }

    public void setMetric(BasicData metric) {
        this.metric = metric;
    }

    public BasicData getIc() {
        return ic;
    }

    public void setIc(BasicData ic) {
        this.ic = ic;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<CustomDim> getCustomDimList() {
        return customDimList;
    }

    public void setCustomDimList(List<CustomDim> customDimList) {
        this.customDimList = customDimList;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }
}
