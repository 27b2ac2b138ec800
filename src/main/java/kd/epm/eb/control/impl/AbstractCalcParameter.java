/*
 * Immutable base holding the entity number and operation shared by every calc subtype.
 */
package kd.epm.eb.control.impl;

/**
 * 控制计算的对象：单据、单据分录、外部数据或维度成员组合
 */
public abstract class AbstractCalcParameter {

    private final String entityNumber;
    private final String operation;

    /**
     * Either value may be null: the id-set and entry subtypes pass a null operation, and the
     * member subtype passes null for both.
     */
    protected AbstractCalcParameter(String entityNumber, String operation) {
        this.entityNumber = entityNumber;
        this.operation = operation;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }
}
