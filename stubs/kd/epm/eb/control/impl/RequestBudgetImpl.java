// Stand-in for the budget-control engine's request: checks the bill's lines against their balances and
// records their occupation or execution.
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.control.eums.ControlOperationEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.impl.ControlEngine.Line;

public class RequestBudgetImpl {

    private final IControlParameter parameter;

    public RequestBudgetImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Lines whose operation occupies or executes budget (by the switches, the plugin operations or the bill's
     * mapping) are checked when balances are calculated, then replace the bill's earlier records of that kind;
     * an execution also replaces the bill's occupation. Negative occupation adds reversing records. Upstream
     * occupation on the same members is written off up to each line's amount, and so are the write-off data;
     * the check already counts both write-offs.
     */
    public IControlResult requestBudget() {
        ControlManager manager = parameter.getControlManager();
        String operation = ControlEngine.operation(parameter);
        List<Line> lines = new ArrayList<>();
        String type = null;
        for (Line line : ControlEngine.lines(parameter)) {
            String lineType = type(manager, operation, line.mapping);
            if (lineType != null) {
                type = lineType;
                line.amount = manager.isNegativeOcc() ? line.amount.negate() : line.amount;
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            return new ControlResult(true, null);
        }
        Set<String> billIds = ControlEngine.billIds(lines);
        String upstreamId = parameter.getDataManager().getUpstreamId();
        Map<Line, BigDecimal> upstreams = new HashMap<>();
        List<Line> checked = new ArrayList<>();
        for (Line line : lines) {
            BigDecimal upstream = upstreamId == null || line.amount.signum() <= 0 ? BigDecimal.ZERO : upstreamOccupation(upstreamId, line).min(line.amount);
            upstreams.put(line, upstream.max(BigDecimal.ZERO));
            checked.add(new Line(line.mapping, line.entity, line.billId, line.entryId, line.param, line.amount.subtract(upstreams.get(line))));
        }
        List<Map<String, Object>> writeoffMaps = parameter.getCalcParameter() instanceof CalcObjectParameter
                ? ((CalcObjectParameter) parameter.getCalcParameter()).getWriteoffMaps() : null;
        List<Line> writeoffs = new ArrayList<>();
        if (writeoffMaps != null) {
            Line owner = lines.get(0);
            for (Map<String, Object> writeoffMap : writeoffMaps) {
                for (Line writeoff : ControlEngine.lines(writeoffMap)) {
                    writeoffs.add(new Line(owner.mapping, owner.entity, owner.billId, owner.entryId, writeoff.param, writeoff.amount.negate()));
                }
            }
        }
        checked.addAll(writeoffs);
        if (manager.isCalcBalance()) {
            ControlResult result = ControlEngine.check(checked, billIds, true);
            if (!result.isSuccess()) {
                return result;
            }
        }
        if (!manager.isNegativeOcc()) {
            replace(lines, type);
        }
        for (Line line : lines) {
            ControlEngine.insert(line, type, line.amount, parameter);
            if (upstreams.get(line).signum() > 0) {
                ControlEngine.insert(line, ControlEngine.OCCUPATION, upstreams.get(line).negate(), parameter);
            }
        }
        for (Line writeoff : writeoffs) {
            ControlEngine.insert(writeoff, ControlEngine.OCCUPATION, writeoff.amount, parameter);
        }
        return new ControlResult(true, null);
    }

    private static String type(ControlManager manager, String operation, DynamicObject mapping) {
        if (manager.isOccupation() || ControlOperationEnum.OCCUPATIONPLUGIN.getNumber().equals(operation)
                || Objects.equals(operation, mapping.getString("occupyop"))) {
            return ControlEngine.OCCUPATION;
        }
        if (manager.isExecute() || ControlOperationEnum.EXECUTEPLUGIN.getNumber().equals(operation)
                || Objects.equals(operation, mapping.getString("executeop"))) {
            return ControlEngine.EXECUTE;
        }
        return null;
    }

    /**
     * Marks the bills' valid records of this kind replaced by the request; for data maps that do not delete
     * entries, only the records of the entries given.
     */
    private void replace(List<Line> lines, String type) {
        String requestId = RequestContext.get().getTraceId();
        List<String> types = ControlEngine.EXECUTE.equals(type) ? List.of(ControlEngine.EXECUTE, ControlEngine.OCCUPATION) : List.of(type);
        boolean byEntry = !parameter.getControlManager().isStandard() && !Boolean.TRUE.equals(parameter.getControlManager().getDelEntry());
        for (Line line : lines) {
            QFilter filter = ControlEngine.target(line.entity, line.billId, byEntry ? line.entryId : null)
                    .and("type", "in", types).and("status", "=", ControlEngine.VALID);
            ControlEngine.setStatus(filter, ControlEngine.REPLACED, requestId);
        }
    }

    private static BigDecimal upstreamOccupation(String upstreamId, Line line) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(ControlEngine.RECORD, "amount", new QFilter("billid", "=", upstreamId)
                .and("memberkey", "=", ControlEngine.memberKey(line.param)).and("period", "=", line.param.getFullPeriodNumber(true))
                .and("type", "=", ControlEngine.OCCUPATION).and("status", "=", ControlEngine.VALID).toArray())) {
            sum = sum.add(row.getBigDecimal("amount"));
        }
        return sum;
    }
}
