// Stand-in for the budget-control engine's close: the remaining occupation of the bills or entries named
// stops counting; their execution stays.
package kd.epm.eb.control.impl;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.control.face.IControlParameter;

public class CloseBudgetImpl {

    private final IControlParameter parameter;

    public CloseBudgetImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    public void closeBudget() {
        for (QFilter target : ControlEngine.targets(parameter)) {
            ControlEngine.setStatus(target.and("type", "=", ControlEngine.OCCUPATION).and("status", "=", ControlEngine.VALID),
                    ControlEngine.CLOSED, null);
        }
    }
}
