// Stand-in for the host platform's formula engine: parses and runs arithmetic Excel formulas of
// numbers, variables, + - * /, unary minus and brackets, on BigDecimal values.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {

    /** A number in a formula. */
    static class Constant extends Expr {
        final BigDecimal value;

        Constant(BigDecimal value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value.toPlainString();
        }
    }

    /** A negated operand. */
    static class Negate extends Expr {
        final Expr operand;

        Negate(Expr operand) {
            this.operand = operand;
        }

        @Override
        public String toString() {
            return "-" + operand;
        }
    }

    public static Expr parseFormula(String formula) {
        if (formula == null) {
            throw new FormulaException("formula is empty");
        }
        String text = formula.trim();
        Parser parser = new Parser(text.startsWith("=") ? text.substring(1) : text);
        Expr expr = parser.sum();
        parser.skipSpaces();
        if (parser.pos < parser.text.length()) {
            throw new FormulaException("unexpected '" + parser.text.charAt(parser.pos) + "' in formula: " + formula);
        }
        return expr;
    }

    /**
     * Runs the formula with the given variable values. An unknown or non-numeric variable is a
     * FormulaException; division by zero is an ArithmeticException.
     */
    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        if (expr instanceof Constant) {
            return ((Constant) expr).value;
        }
        if (expr instanceof Negate) {
            return ((BigDecimal) execExcelFormula(((Negate) expr).operand, variables)).negate();
        }
        if (expr instanceof CompoundId) {
            return toNumber(expr.toString(), variables.get(expr.toString()));
        }
        BinaryExpr binary = (BinaryExpr) expr;
        BigDecimal left = (BigDecimal) execExcelFormula(binary.getLeft(), variables);
        BigDecimal right = (BigDecimal) execExcelFormula(binary.getRight(), variables);
        switch (binary.getOperator()) {
            case '+':
                return left.add(right);
            case '-':
                return left.subtract(right);
            case '*':
                return left.multiply(right);
            default:
                return left.divide(right, MathContext.DECIMAL128);
        }
    }

    private static BigDecimal toNumber(String name, Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            throw new FormulaException("undefined variable: " + name);
        }
        String text = value.toString().trim();
        try {
            if (text.endsWith("%")) {
                return new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2);
            }
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new FormulaException("variable " + name + " is not a number: " + value);
        }
    }

    private static class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean take(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        Expr sum() {
            Expr expr = product();
            while (true) {
                if (take('+')) {
                    expr = new BinaryExpr('+', expr, product());
                } else if (take('-')) {
                    expr = new BinaryExpr('-', expr, product());
                } else {
                    return expr;
                }
            }
        }

        Expr product() {
            Expr expr = unary();
            while (true) {
                if (take('*')) {
                    expr = new BinaryExpr('*', expr, unary());
                } else if (take('/')) {
                    expr = new BinaryExpr('/', expr, unary());
                } else {
                    return expr;
                }
            }
        }

        Expr unary() {
            if (take('-')) {
                return new Negate(unary());
            }
            if (take('+')) {
                return unary();
            }
            if (take('(')) {
                Expr expr = sum();
                if (!take(')')) {
                    throw new FormulaException("missing ')' in formula: " + text);
                }
                return expr;
            }
            skipSpaces();
            int start = pos;
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    return new Constant(new BigDecimal(text.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw new FormulaException("bad number in formula: " + text);
                }
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos) {
                throw new FormulaException("operand expected at " + pos + " in formula: " + text);
            }
            return new CompoundId(text.substring(start, pos));
        }
    }
}
