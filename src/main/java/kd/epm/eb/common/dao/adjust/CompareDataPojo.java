/*
 * Carries one comparison row for an adjustment bill line in one period. It holds member numbers
 * for the bill's dimensions, custom-dimension maps, the adjusted and final amounts, the submit
 * value, the available balance and the beyond flag. isBeyondLimitBalance is the only value
 * computed from the others. The data type and change type setters accept a value and keep nothing,
 * and the model setters box primitives into Long fields that stay null until set.
 */
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 调整单一行在一个期间上的比较数据：单据头与行的维度成员、调整数、调整后数、提交数与可用余额
 * （数据类型与变动类型编码无人读取，不保存）
 */
public class CompareDataPojo {

    private String billNumber;
    private int row;
    private String preiod;
    private String preiodName;
    private String yearNumber;
    private String versionNumber;
    private String currencyNumber;
    private String orgnumber;
    private String accountNumber;
    private String metricNumber;
    private String internalCompanyNumber;
    private Map<String, String> customdimMap;
    private Map<String, String> customdimMemberMap;
    private BigDecimal finaldata;
    private BigDecimal adjustdata;
    private BigDecimal submitValue;
    /**
     * Has no getter; only isBeyondLimitBalance reads it.
     */
    private BigDecimal limitBalance;
    /**
     * When true, isBeyondLimitBalance is false whatever the amounts.
     */
    private boolean beyond;
    private Long model;
    private Long bizmodel;

    /**
     * Leaves every object field null, row at 0 and beyond false.
     */
    public CompareDataPojo() {
    }

    /**
     * Sets only these fields; the rest stay null, or false for beyond.
     */
    public CompareDataPojo(String periodName, BigDecimal finaldata, BigDecimal adjustdata, BigDecimal limitbalance, boolean beyond,
                           String org, String account, int row) {
        this.preiodName = periodName;
        this.finaldata = finaldata;
        this.adjustdata = adjustdata;
        this.limitBalance = limitbalance;
        this.beyond = beyond;
        this.orgnumber = org;
        this.accountNumber = account;
        this.row = row;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public String getPreiodName() {
        return preiodName;
    }

    public void setPreiodName(String preiodName) {
        this.preiodName = preiodName;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    /**
     * The value is discarded.
     */
    public void setDatatypeNumber(String datatypeNumber) {
    }

    /**
     * The value is discarded.
     */
    public void setChangetypeNumber(String changetypeNumber) {
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getInternalCompanyNumber() {
        return internalCompanyNumber;
    }

    public void setInternalCompanyNumber(String internalCompanyNumber) {
        this.internalCompanyNumber = internalCompanyNumber;
    }

    public Map<String, String> getCustomdimMap() {
        return customdimMap;
    }

    public void setCustomdimMap(Map<String, String> customdimMap) {
        this.customdimMap = customdimMap;
    }

    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }

    public BigDecimal getFinaldata() {
        return finaldata;
    }

    public void setFinaldata(BigDecimal finaldata) {
        this.finaldata = finaldata;
    }

    public BigDecimal getAdjustdata() {
        return adjustdata;
    }

    public void setAdjustdata(BigDecimal adjustdata) {
        this.adjustdata = adjustdata;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public void setLimitBalance(BigDecimal limitBalance) {
        this.limitBalance = limitBalance;
    }

    public boolean isBeyond() {
        return beyond;
    }

    /**
     * 调减超出可用结余：不允许超出（beyond 为假）且调减的数额大于可用结余
     */
    public boolean isBeyondLimitBalance() {
        // With beyond false and limitBalance 100, adjustdata -150 gives true because 150 > 100;
        // -100 gives false, since equal is allowed; a positive or null amount, or a null balance,
        // gives false.
        return !beyond && limitBalance != null && adjustdata != null && adjustdata.signum() < 0
                && adjustdata.negate().compareTo(limitBalance) > 0;
    }

    public void setBeyond(boolean beyond) {
        this.beyond = beyond;
    }

    public Long getModel() {
        return model;
    }

    /**
     * Takes a primitive, so once called, getModel never returns null.
     */
    public void setModel(long model) {
        this.model = model;
    }

    public Long getBizmodel() {
        return bizmodel;
    }

    /**
     * Takes a primitive, so once called, getBizmodel never returns null.
     */
    public void setBizmodel(long bizmodel) {
        this.bizmodel = bizmodel;
    }
}
