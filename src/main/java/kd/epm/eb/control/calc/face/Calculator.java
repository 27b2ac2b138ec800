/*
 * Picks one figure from a balance by type number; it returns null for a null balance or for a type
 * that matches nothing.
 */
package kd.epm.eb.control.calc.face;

import java.math.BigDecimal;

import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 从余额取某类数：预算、占用、执行，实际数为占用与执行之和；没有数据时为空
 */
public class Calculator {

    /**
     * typeNumber may be null, because each comparison calls equals on the enum's number; a null
     * type simply falls through to null.
     */
    public static Object calc(IBudgetBalance balance, String typeNumber) {
        if (balance == null) {
            return null;
        }
        if (CalculatorTypeEnum.BUDGET.getNumber().equals(typeNumber)) {
            return balance.getBudget();
        }
        if (CalculatorTypeEnum.OCCUPATION.getNumber().equals(typeNumber)) {
            return balance.getOccupation();
        }
        if (CalculatorTypeEnum.EXECUTE.getNumber().equals(typeNumber)) {
            return balance.getExecute();
        }
        if (CalculatorTypeEnum.ACTUAL.getNumber().equals(typeNumber)) {
            BigDecimal occupation = balance.getOccupation();
            BigDecimal execute = balance.getExecute();
            // Missing halves are not treated as zero in the sum: occupation 30 with execution null
            // gives 30, both null give null, and 30 with 20 gives 50.
            if (occupation == null || execute == null) {
                return occupation == null ? execute : occupation;
            }
            return occupation.add(execute);
        }
        return null;
    }
}
