/*
 * Leaf node that returns the value it was built with and ignores the evaluator. It reports the
 * type it was given, and nothing checks that the value matches that type.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 常量
 */
public class ConstExpr implements IExpress {

    private final Object value;
    private final Type type;

    public ConstExpr(Object value, Type type) {
        this.value = value;
        this.type = type;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return value;
    }

    @Override
    public Type getReturnType() {
        return type;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
