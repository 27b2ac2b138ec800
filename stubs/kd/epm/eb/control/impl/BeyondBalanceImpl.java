// Stand-in for the budget-control engine's over-budget test: checks the bill's controlled lines against
// their balances without recording anything.
package kd.epm.eb.control.impl;

import java.util.List;

import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.ControlEngine.Line;

public class BeyondBalanceImpl {

    private final IControlParameter parameter;

    public BeyondBalanceImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Fails when a line's amount, summed over its setting's periods, is more than the balance left by the other
     * bills.
     */
    public IControlResult isBeyond() {
        List<Line> lines = ControlEngine.lines(parameter);
        return ControlEngine.check(lines, ControlEngine.billIds(lines), false);
    }
}
