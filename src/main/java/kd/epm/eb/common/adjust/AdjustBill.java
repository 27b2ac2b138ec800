/*
 * Holds an adjustment bill's header fields, its header dimension members as BasicData, and its
 * detail rows as a list of AdjustBillDetail. Header members apply to the bill as a whole, while
 * each detail row carries its own period, entity, account and other members. Every accessor is a
 * plain read or write, and nothing is validated.
 */
package kd.epm.eb.common.adjust;

import java.util.ArrayList;
import java.util.List;

/**
 * 调整单：单据头的维度成员与明细行
 */
public class AdjustBill {

    private Long id;
    private String billNumber;
    /**
     * Bill type is free text; AdjustBillEnum is not used here, so nothing ties this value to those
     * constants.
     */
    private String billType;
    private boolean actual;
    private BasicData model;
    private BasicData bizModel;
    private BasicData dataType;
    private BasicData changeType;
    private BasicData version;
    private BasicData currency;
    /**
     * Starts as an empty mutable list, so rows can be appended through getDetailList() without a
     * setter call. The getter returns the list itself, so edits made through it change the bill,
     * and setDetailList replaces it by reference and accepts null.
     */
    private List<AdjustBillDetail> detailList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * 实际数调整单：取数时数据类型、变动类型、版本固定为实际数成员
     */
    public boolean isActual() {
        return actual;
    }

    /**
     * A plain setter; it leaves dataType, changeType and version exactly as they were set.
     */
    public void setActual(boolean actual) {
        this.actual = actual;
    }

    public BasicData getModel() {
        return model;
    }

    public void setModel(BasicData model) {
        this.model = model;
    }

    public BasicData getBizModel() {
        return bizModel;
    }

    public void setBizModel(BasicData bizModel) {
        this.bizModel = bizModel;
    }

    public BasicData getDataType() {
        return dataType;
    }

    public void setDataType(BasicData dataType) {
        this.dataType = dataType;
    }

    public BasicData getChangeType() {
        return changeType;
    }

    public void setChangeType(BasicData changeType) {
        this.changeType = changeType;
    }

    public BasicData getVersion() {
        return version;
    }

    public void setVersion(BasicData version) {
        this.version = version;
    }

    public BasicData getCurrency() {
        return currency;
    }

    public void setCurrency(BasicData currency) {
        this.currency = currency;
    }

    public List<AdjustBillDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<AdjustBillDetail> detailList) {
        this.detailList = detailList;
    }
}
