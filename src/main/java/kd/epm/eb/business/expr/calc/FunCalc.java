/*
 * Base class for operator implementations. A subclass implements calc, which gets the evaluator
 * and the unevaluated argument nodes, so the subclass decides when each operand is evaluated.
 * BinaryExpr matches operand types against getParamTypes with Arrays.equals, so both the length
 * and the order of the array matter.
 */
package kd.epm.eb.business.expr.calc;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 函数（运算符）定义：按名称、再按参数类型查找（描述与参数标志无人读取，不保存）
 */
public abstract class FunCalc {

    private final String name;
    private final Type returnType;
    /**
     * The array is kept as passed, not copied, so later changes by the caller alter how this
     * function matches.
     */
    private final Type[] paramTypes;

    public FunCalc(String name, String desc, Type returnType, Type[] paramTypes) {
        this.name = name;
        this.returnType = returnType;
        this.paramTypes = paramTypes;
    }

    public FunCalc(String name, String desc, Type returnType, Type[] paramTypes, boolean[] paramFlags) {
        this(name, desc, returnType, paramTypes);
    }

    public abstract Object calc(Evaluator evaluator, IExpress[] args);

    public String getName() {
        return name;
    }

    public Type getReturnType() {
        return returnType;
    }

    public Type[] getParamTypes() {
        return paramTypes;
    }
}
