/*
 * Identifies one bill by entity number and id, with an optional operation; the base class keeps
 * the entity number and the operation.
 */
package kd.epm.eb.control.impl;

/**
 * 按单据 id 计算
 */
public class CalcBizIdParameter extends AbstractCalcParameter {

    private final String bizId;

    public CalcBizIdParameter(String entityNumber, String bizId, String operation) {
        super(entityNumber, operation);
        this.bizId = bizId;
    }

    public String getBizId() {
        return bizId;
    }
}
