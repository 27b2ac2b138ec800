// Stand-in for the host platform's Excel-formula error: a formula that cannot be parsed or run.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException(String message) {
        super(message);
    }
}
