// Stand-in for the budget-control engine's reopen: the closed occupation of the bills or entries named
// counts again.
package kd.epm.eb.control.impl;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.control.face.IControlParameter;

public class ReopenBudgetImpl {

    private final IControlParameter parameter;

    public ReopenBudgetImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    public void reopenBudget() {
        for (QFilter target : ControlEngine.targets(parameter)) {
            ControlEngine.setStatus(target.and("status", "=", ControlEngine.CLOSED), ControlEngine.VALID, null);
        }
    }
}
