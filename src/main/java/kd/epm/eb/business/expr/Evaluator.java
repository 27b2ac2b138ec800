/*
 * Holds the looked-up values of member groups and an all-null flag for evaluating an expression.
 * Child scopes share the values but keep their own flag.
 */
package kd.epm.eb.business.expr;

import java.util.Map;

/**
 * 表达式求值上下文：成员取数的值，以及"所有成员都无数"的标记
 */
public class Evaluator {

    private final Map<String, Object> memberValues;
    /**
     * Starts true; callers clear it once any member value is found.
     */
    private boolean allNull = true;

    /**
     * @param memberValues {成员组: 取数值}
     */
    public Evaluator(Map<String, Object> memberValues) {
        this.memberValues = memberValues;
    }

    public Object getMemberValue(String memberGroup) {
        return memberValues.get(memberGroup);
    }

    public boolean isAllNull() {
        return allNull;
    }

    public void setAllNull(boolean allNull) {
        this.allNull = allNull;
    }

    /**
     * 子作用域：同样的取数值，标记从当前值开始，改动不回写
     */
    public Evaluator push() {
        // The child reads the same map, not a copy, but its flag is separate, so setting it in the
        // child never changes the parent.
        Evaluator child = new Evaluator(memberValues);
        child.allNull = allNull;
        return child;
    }
}
