// Stand-in for the budget-control engine's return: releases the occupation and execution of the bills or
// entries named.
package kd.epm.eb.control.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.control.face.IControlParameter;

public class ReturnBudgetImpl {

    private final IControlParameter parameter;

    public ReturnBudgetImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * The records are marked replaced by this request, so a roll-back brings them back.
     */
    public void returnBudget() {
        for (QFilter target : ControlEngine.targets(parameter)) {
            ControlEngine.setStatus(target.and("status", "in", List.of(ControlEngine.VALID, ControlEngine.CLOSED)),
                    ControlEngine.REPLACED, RequestContext.get().getTraceId());
        }
    }
}
