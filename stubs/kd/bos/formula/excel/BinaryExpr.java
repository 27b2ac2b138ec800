// Stand-in for the host platform's Excel-formula binary operation (+, -, *, /).
package kd.bos.formula.excel;

/**
 * Prints fully parenthesized, with no spaces around the operator.
 */
public class BinaryExpr extends Expr {

    private final char operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(char operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public char getOperator() {
        return operator;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public String toString() {
        return "(" + left + operator + right + ")";
    }
}
