/*
 * Names the kinds of column that a scheme column can be.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 分析方案列的类型：预置列、公式列、用户自定义列、数值列
 */
public enum SchemeColType {
    PRESET,
    FORMULA,
    DEFCol,
    NUMCOL
}
