/*
 * Binds a binary operator to one function when the node is built, so each later calc only forwards
 * the two child nodes to it. The function table is keyed by the operator symbol. The symbol must
 * map to a list with at least one entry, because the fallback reads index 0. The node's type is
 * the bound function's return type, not either operand's.
 */
package kd.epm.eb.business.expr.expr;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.DefaultFunCalcFactory;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.Oper;

/**
 * 二元运算：按运算符名称、再按左右两边的类型找函数；类型都不匹配时取同名的第一个
 */
public class BinaryExpr implements IExpress {

    private final Oper operType;
    private final IExpress left;
    private final IExpress right;
    private final FunCalc funCalc;

    public BinaryExpr(Oper operType, IExpress left, IExpress right) {
        this.operType = operType;
        this.left = left;
        this.right = right;
        List<FunCalc> funCalcs = DefaultFunCalcFactory.getDefaultFunTable().get(operType.getOper());
        // The child types are read once, here, so each child must already report its final type
        // when this node is constructed.
        Type[] argTypes = {left.getReturnType(), right.getReturnType()};
        // Example: for "<>" with a Number operand and a String operand and no (Number, String)
        // entry, the first registered "<>" function is bound, and getReturnType reports that
        // function's type.
        this.funCalc = funCalcs.stream().filter(f -> Arrays.equals(f.getParamTypes(), argTypes))
                .findFirst().orElse(funCalcs.get(0));
    }

    public Oper getOperType() {
        return operType;
    }

    public IExpress getLeft() {
        return left;
    }

    public IExpress getRight() {
        return right;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return funCalc.calc(evaluator, new IExpress[]{left, right});
    }

    @Override
    public Type getReturnType() {
        return funCalc.getReturnType();
    }

    @Override
    public String toString() {
        return left + " " + operType.getOper() + " " + right;
    }
}
