// Stand-in for the budget-control engine's pre-deduction: the balance each controlled line would leave,
// without recording anything.
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.ControlEngine.Line;

public class PreDeductBudgetImpl {

    private final IControlParameter parameter;

    public PreDeductBudgetImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * One map per controlled line: billId, entryId, memberKey, amount (the line's own), balance (what the
     * balance left by the other bills would be after the lines on its members are deducted) and beyond.
     */
    public List<Map<String, Object>> preDeduct() {
        List<Line> lines = ControlEngine.lines(parameter);
        Map<String, BigDecimal[]> figures = ControlEngine.figures(lines, ControlEngine.billIds(lines), true);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Line line : lines) {
            BigDecimal[] figure = figures.get(line.param.getMemberKeyByBudget());
            if (figure == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(8);
            map.put("billId", line.billId);
            map.put("entryId", line.entryId);
            map.put("memberKey", line.param.getMemberKeyByBudget());
            map.put("amount", line.amount);
            map.put("balance", figure[1].subtract(figure[0]));
            map.put("beyond", figure[0].compareTo(figure[1]) > 0);
            result.add(map);
        }
        return result;
    }
}
