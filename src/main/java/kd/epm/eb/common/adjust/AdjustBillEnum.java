/*
 * Two constants with no fields or methods; only their names and their order carry meaning.
 */
package kd.epm.eb.common.adjust;

/**
 * 调整单的业务类别：费用预算调整、整单调整
 */
public enum AdjustBillEnum {
    EXPENSE,
    OVERALL
}
