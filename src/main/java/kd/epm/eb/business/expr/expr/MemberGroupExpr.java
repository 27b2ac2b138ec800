/*
 * Leaf node that reads a member group's cell value through the evaluator. As a side effect it
 * clears the evaluator's all-null flag, so evaluating any such node can change that shared flag.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 成员组：取该成员组单元格的值
 */
public class MemberGroupExpr implements IExpress {

    private final String memberGroup;
    private final Type type;
    /** 无数时是否仍算作"都无数"；为false时取一次数即清掉标记 */
    private boolean canNullData = true;

    public MemberGroupExpr(String memberGroup, Type type) {
        this.memberGroup = memberGroup;
        this.type = type;
    }

    public void setCanNullData(boolean canNullData) {
        this.canNullData = canNullData;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        Object value = evaluator.getMemberValue(memberGroup);
        // Example: with canNullData true, a null read leaves the flag alone. With it false, even a
        // null read clears the flag.
        if (value != null || !canNullData) {
            evaluator.setAllNull(false);
        }
        return value;
    }

    @Override
    public Type getReturnType() {
        return type;
    }

    @Override
    public String toString() {
        return memberGroup;
    }
}
