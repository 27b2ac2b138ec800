// Stand-in for the budget-control engine's transaction end: a request's records are rolled back or its
// replaced records dropped.
package kd.epm.eb.control.impl;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.control.face.IControlParameter;

public class BudgetTransactionImpl {

    private final CalcBizIdSetParameter calc;

    public BudgetTransactionImpl(IControlParameter parameter) {
        this.calc = (CalcBizIdSetParameter) parameter.getCalcParameter();
    }

    /**
     * Deletes the records the request wrote for the bills and makes the records it replaced valid again.
     */
    public void rollBack() {
        DeleteServiceHelper.delete(ControlEngine.RECORD, bills().and("requestid", "=", calc.getRequestId()).toArray());
        ControlEngine.setStatus(bills().and("replacedby", "=", calc.getRequestId()), ControlEngine.VALID, null);
    }

    /**
     * Deletes the records the request replaced for the bills.
     */
    public void requestSuccess() {
        DeleteServiceHelper.delete(ControlEngine.RECORD, bills().and("replacedby", "=", calc.getRequestId()).toArray());
    }

    private QFilter bills() {
        return new QFilter("billentity", "=", calc.getEntityNumber()).and("billid", "in", calc.getBizIds());
    }
}
