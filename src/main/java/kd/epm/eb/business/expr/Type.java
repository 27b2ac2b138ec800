/*
 * Expression nodes report these types, and functions are looked up by matching them.
 */
package kd.epm.eb.business.expr;

/**
 * 表达式的值类型
 */
public enum Type {
    Number,
    String,
    Boolean
}
