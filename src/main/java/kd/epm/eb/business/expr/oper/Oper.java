/*
 * BinaryExpr uses the stored symbol as its key into the function table.
 */
package kd.epm.eb.business.expr.oper;

/**
 * 二元运算符，符号即函数表中的函数名
 */
public class Oper {

    private final String oper;

    public Oper(String oper) {
        this.oper = oper;
    }

    public String getOper() {
        return oper;
    }
}
