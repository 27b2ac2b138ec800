/*
 * One entry of a bill, with the operation fixed to null. Because it is a CalcBizIdParameter, its
 * bill id also appears in control logs.
 */
package kd.epm.eb.control.impl;

/**
 * 单据的一条分录
 */
public class CalcEntryIdParameter extends CalcBizIdParameter {

    private final String entryId;

    public CalcEntryIdParameter(String entityNumber, String bizId, String entryId) {
        super(entityNumber, bizId, null);
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }
}
