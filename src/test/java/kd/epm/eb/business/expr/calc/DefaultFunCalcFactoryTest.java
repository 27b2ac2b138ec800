/*
 * Tests the expression engine's binary operators and its default function table by building small
 * expression trees and evaluating them against one Evaluator. Numeric and string constants model
 * literal operands. Member-group references put their values into a map that the Evaluator was
 * built over. Each test checks the returned value, and some also check the evaluator's all-null
 * flag, which shows whether any member value was read.
 */
package kd.epm.eb.business.expr.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConstExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.NotEqualOper;
import kd.epm.eb.business.expr.oper.Oper;

class DefaultFunCalcFactoryTest {

    /**
     * Holds the member-group values for the evaluator. The member helper writes here while a test
     * builds its expression, which is before the evaluation happens.
     */
    private final Map<String, Object> values = new HashMap<>();
    private Evaluator evaluator = new Evaluator(values);

    private static IExpress num(String v) {
        // A null text gives a constant whose value is null. Tests use this to stand for a missing
        // number.
        return new ConstExpr(v == null ? null : new BigDecimal(v), Type.Number);
    }

    private static IExpress str(String v) {
        return new ConstExpr(v, Type.String);
    }

    /**
     * A null value is never stored, so the group stays absent from the map. The type is String
     * only for a String value; a number or null gives Number.
     */
    private IExpress member(String group, Object value) {
        if (value != null) {
            values.put(group, value);
        }
        return new MemberGroupExpr(group, value instanceof String ? Type.String : Type.Number);
    }

    private static IExpress bin(String op, IExpress left, IExpress right) {
        // "<>" gets its own operator class, while every other symbol goes through the generic
        // Oper.
        return new BinaryExpr("<>".equals(op) ? new NotEqualOper() : new Oper(op), left, right);
    }

    private Object eval(String op, IExpress left, IExpress right) {
        return bin(op, left, right).calc(evaluator);
    }

    private Object fun(String name, int overload, IExpress... args) {
        // Looks up the functions registered under the name and picks one by position. For example,
        // NOTNULL 0 and NOTNULL 1 are two different overloads.
        return DefaultFunCalcFactory.getDefaultFunTable().get(name).get(overload).calc(evaluator, args);
    }

    @Test
    void arithmeticSkipsOrPropagatesMissingOperands() {
        // A missing left operand is skipped for + and -, so null+5 gives 5 and null-5 gives -5.0.
        // A product with a missing side is null. Division keeps 12 decimals and rounds the last
        // one: 1/3 gives 0.333333333333 and 2/3 gives 0.666666666667. A zero divisor, even 0.00,
        // gives null instead of throwing.
        assertEquals(new BigDecimal("5"), eval("+", num(null), num("5")));
        assertEquals("abcd", eval("+", str("ab"), str("cd")));
        assertEquals(new BigDecimal("-5.0"), eval("-", num(null), num("5")));
        assertNull(eval("*", num("2"), num(null)));
        assertEquals(new BigDecimal("0.333333333333"), eval("/", num("1"), num("3")));
        assertEquals(new BigDecimal("0.666666666667"), eval("/", num("2"), num("3")));
        assertNull(eval("/", num("1"), num("0.00")));
    }

    @Test
    void andOrCombineComparisons() {
        IExpress isTrue = bin("=", num("1"), num("1"));
        IExpress isFalse = bin("=", num("1"), num("2"));
        assertFalse((Boolean) eval("AND", isTrue, isFalse));
        assertTrue((Boolean) eval("OR", isFalse, isTrue));
    }

    @Test
    void comparisonsTreatOneMissingSideAsZeroAndBothMissingAsEqual() {
        // A missing side counts as zero, so null < 5 holds. Two missing sides are equal, so <= is
        // true and <> is false. Numbers compare by value whatever their scale, so 2.00 >= 2 holds.
        assertTrue((Boolean) eval("<", num(null), num("5")));
        assertTrue((Boolean) eval("<=", num(null), num(null)));
        assertFalse((Boolean) eval("<>", num(null), num(null)));
        assertTrue((Boolean) eval(">=", num("2.00"), num("2")));
        // 字符串按字典序；缺失的一边排在前面
        assertTrue((Boolean) eval("<", str("10"), str("9")));
        assertTrue((Boolean) eval("<>", str(null), str("a")));
        assertFalse((Boolean) eval("=", str("a"), str(null)));
    }

    @Test
    void notNullAcceptsOnlyMembersAndClearsAllNull() {
        assertTrue((Boolean) fun("NOTNULL", 0, member("[A]", new BigDecimal("1"))));
        // A fresh evaluator over the same map, so that state left by the previous call does not
        // reach the isAllNull check below.
        evaluator = new Evaluator(values);
        // A member with no stored value is not "not null". Overload 1 also treats an empty string
        // as null. A constant argument is rejected, and the message quotes the constant's text.
        assertFalse((Boolean) fun("NOTNULL", 0, member("[Missing]", null)));
        assertFalse(evaluator.isAllNull());
        assertFalse((Boolean) fun("NOTNULL", 1, member("[Text]", "")));
        KDBizException e = assertThrows(KDBizException.class, () -> fun("NOTNULL", 0, num("1")));
        assertTrue(e.getMessage().contains("“1”"));
    }

    @Test
    void yearTakesTheFirstFourCharacters() {
        // The first four characters "2023" of the member value become a number. A value shorter
        // than four characters gives null. A plain string constant instead of a member is
        // rejected.
        assertEquals(new BigDecimal("2023"), fun("Year", 0, member("[Date]", "2023.M01")));
        assertNull(fun("Year", 0, member("[Short]", "202")));
        assertThrows(KDBizException.class, () -> fun("Year", 0, str("2023")));
    }

    @Test
    void ifEvaluatesOnlyTheChosenBranch() {
        // This member holds 7 but sits in the branch that is not chosen. isAllNull staying true
        // afterwards shows its value was never read.
        IExpress unchosen = member("[B]", new BigDecimal("7"));
        assertEquals(new BigDecimal("1"), fun("IF", 0, bin("<", num("1"), num("2")), num("1"), unchosen));
        assertTrue(evaluator.isAllNull());
        assertEquals("no", fun("IF", 1, bin("=", str("a"), str("b")), str("yes"), str("no")));
    }

    @Test
    void absoluteCompareLetsAFailedConditionPassWithinTolerance() {
        // The sides differ by 3. For "=", a tolerance of 5 lets the failed equality pass, while 2
        // and 0 do not. For "<>", a gap of 3 within tolerance 5 counts as equal, so the condition
        // fails; with tolerance 2 it holds.
        IExpress equal = bin("=", member("[A]", new BigDecimal("100")), member("[B]", new BigDecimal("103")));
        assertTrue((Boolean) fun("absoluteCompare", 0, equal, num("5")));
        assertFalse((Boolean) fun("absoluteCompare", 0, equal, num("2")));
        assertFalse((Boolean) fun("absoluteCompare", 0, equal, num("0")));
        IExpress notEqual = bin("<>", member("[A]", new BigDecimal("100")), member("[B]", new BigDecimal("103")));
        assertFalse((Boolean) fun("absoluteCompare", 0, notEqual, num("5")));
        assertTrue((Boolean) fun("absoluteCompare", 0, notEqual, num("2")));
    }

    @Test
    void relativeCompareUsesTheRatioOrTheLeftValueWhenTheRightIsZero() {
        // The ratio is (110-100)/100 = 0.1, so tolerance 0.05 fails and 0.1 passes, the bound
        // being inclusive. When the right side is zero, the left value 0.5 itself is checked:
        // tolerance 0.5 passes and 0.4 fails.
        IExpress equal = bin("=", member("[Cur]", new BigDecimal("110")), member("[Base]", new BigDecimal("100")));
        assertFalse((Boolean) fun("relativeCompare", 0, equal, num("0.05")));
        assertTrue((Boolean) fun("relativeCompare", 0, equal, num("0.1")));
        IExpress againstZero = bin("=", member("[Cur]", new BigDecimal("0.5")), member("[Zero]", BigDecimal.ZERO));
        assertTrue((Boolean) fun("relativeCompare", 0, againstZero, num("0.5")));
        assertFalse((Boolean) fun("relativeCompare", 0, againstZero, num("0.4")));
    }
}
