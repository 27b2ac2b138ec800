/*
 * A node's type is known before evaluation, and calc gets the evaluator.
 */
package kd.epm.eb.business.expr.face;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * 表达式节点
 */
public interface IExpress {

    Object calc(Evaluator evaluator);

    Type getReturnType();
}
