/*
 * Its symbol "<>" is the function-table key for not-equal.
 */
package kd.epm.eb.business.expr.oper;

/**
 * 不等于
 */
public class NotEqualOper extends Oper {

    public NotEqualOper() {
        super("<>");
    }
}
