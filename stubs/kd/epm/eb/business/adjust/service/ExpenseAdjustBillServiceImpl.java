// Stand-in for the application's expense adjust-bill service: expense bills read, occupy and post budget as overall bills do.
package kd.epm.eb.business.adjust.service;

public class ExpenseAdjustBillServiceImpl extends OverallAdjustBillServiceImpl implements IAdjustBillService {

    private static final ExpenseAdjustBillServiceImpl INSTANCE = new ExpenseAdjustBillServiceImpl();

    public static ExpenseAdjustBillServiceImpl getInstance() {
        return INSTANCE;
    }
}
