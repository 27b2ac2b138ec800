/*
 * Builds a single static registry of the expression engine's operators and functions: arithmetic,
 * string concatenation, Boolean AND/OR, NOTNULL, Year, IF, tolerance-based comparisons and the six
 * relational operators. Entries are keyed by name, and each name holds a list of FunCalc overloads
 * that differ in declared argument and return types. The registry is filled once when the class
 * loads, and callers read it through getDefaultFunTable. Each calc evaluates its argument
 * expressions against the shared Evaluator and combines the results under per-operator null rules.
 * The tolerance functions reuse the registered numeric "-" entry and the private compare,
 * handlerNullTuple and isNumber helpers.
 */
package kd.epm.eb.business.expr.calc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.NotEqualOper;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础计算函数
 */
public class DefaultFunCalcFactory {

    /**
     * Name to overload list, filled only by define during static initialisation; the getter hands
     * out this same map instance, so entries added through it are visible to every caller.
     */
    private static Map<String, List<FunCalc>> defaultFunTable;
    /**
     * Built from doubles, so these constants carry scale 1 (1.0, -1.0, 0.0); results produced by
     * multiplying with them keep that scale, e.g. 5 * -1.0 = -5.0.
     */
    public static final BigDecimal oneDecimal = BigDecimal.valueOf(1.0);
    public static final BigDecimal negOneDecimal = BigDecimal.valueOf(-1.0);
    public static final BigDecimal zeroDecimal = BigDecimal.valueOf(0.0);
    static {
        definedDefault();
    }

    /**
     * 获取默认函数表
     * @return {String-functionName: List<FunCalc>}
     */
    public static Map<String, List<FunCalc>> getDefaultFunTable() {
        // The table is fully populated before this can be called, because the static initializer
        // runs definedDefault when the class loads.
        return defaultFunTable;
    }

    private static void definedDefault() {
        defaultFunTable = new HashMap<>(16);

        // Numeric addition treats a null operand as absent rather than as an error: null + 3 gives
        // 3, and the result is null only when both sides are null.
        define(new FunCalc("+", ResManager.loadKDString("加","FunCalcFactory_01","epm-eb-business"),
                Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0= (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1= (BigDecimal) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return null;
                }else if (o0 == null) {
                    return o1;
                }else if (o1 == null) {
                    return o0;
                }else {
                    return o0.add(o1);
                }
            }
        });
        // 字符串相加
        define(new FunCalc("+", ResManager.loadKDString("加","FunCalcFactory_01","epm-eb-business"),
                Type.String, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0= (String) args[0].calc(evaluator);
                String o1= (String) args[1].calc(evaluator);
                // Concatenation follows the same null rule as numeric addition: "a" + null gives
                // "a", and null + null stays null rather than becoming "nullnull".
                if (o0 == null && o1 == null) {
                    return null;
                }else if (o0 == null) {
                    return o1;
                }else if (o1 == null) {
                    return o0;
                }else {
                    return o0 + o1;
                }
            }
        });

        define(new FunCalc("-", ResManager.loadKDString("减","FunCalcFactory_02","epm-eb-business"),
                Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0= (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1= (BigDecimal) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return null;
                }else if (o0 == null) {
                    return o1.multiply(negOneDecimal);
                }else if (o1 == null) {
                    return o0;
                }
                return o0.subtract(o1);
            }
        });


        define(new FunCalc("*",ResManager.loadKDString("乘","FunCalcFactory_03","epm-eb-business"),
                Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0= (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1= (BigDecimal) args[1].calc(evaluator);
                // Unlike + and -, multiplication gives null when either factor is null instead of
                // treating it as zero or one.
                if (o0 == null || o1 == null) {
                    return null;
                }
                return o0.multiply(o1);
            }
        });


        define(new FunCalc("/",ResManager.loadKDString("除","FunCalcFactory_04","epm-eb-business"),
                Type.Number, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                BigDecimal o0= (BigDecimal) args[0].calc(evaluator);
                BigDecimal o1= (BigDecimal) args[1].calc(evaluator);


                if (o0 == null || o1 == null) {
                    return null;
                }
                // A zero divisor yields null rather than an ArithmeticException; compareTo is used
                // so that 0.00 also counts as zero, which equals() would not.
                if (zeroDecimal.compareTo(o1) != 0) {
                    // The quotient is fixed at 12 decimal places with half-up rounding, e.g. 1 / 3
                    // = 0.333333333333, so non-terminating divisions do not throw.
                    return o0.divide(o1, 12, BigDecimal.ROUND_HALF_UP);
                }
                return null;
            }
        });


        define(new FunCalc("AND",ResManager.loadKDString("与","FunCalcFactory_05","epm-eb-business"),
                Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // Both operands are always evaluated, with no short-circuit, and each must produce
                // a non-null Boolean, because unboxing a null throws NullPointerException.
                boolean o0= (boolean) args[0].calc(evaluator);
                boolean o1= (boolean) args[1].calc(evaluator);
                return (o0 && o1);
            }
        });

        define(new FunCalc("OR", ResManager.loadKDString("或","FunCalcFactory_06","epm-eb-business"),
                Type.Boolean, new Type[]{Type.Boolean, Type.Boolean}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0= (Boolean) args[0].calc(evaluator);
                boolean o1= (Boolean) args[1].calc(evaluator);
                return o0 || o1;
            }
        });


        // NOTNULL函数, 只接受成员
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空","FunCalcFactory_07","epm-eb-business"),
                Type.Boolean, new Type[]{Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // Clears the evaluator's all-null flag before the member is read.
                evaluator.setAllNull(false);
                if (args[0] instanceof MemberGroupExpr) {
                    MemberGroupExpr groupExpr = (MemberGroupExpr) args[0];
                    // Marks the member group as not allowing null data before evaluating it, so a
                    // missing value comes back as null and the function returns false.
                    groupExpr.setCanNullData(false);
                    BigDecimal o = (BigDecimal) args[0].calc(evaluator);
                    return o != null;
                } else {
                    // Any argument other than a member expression, such as a literal or a computed
                    // expression, is rejected with a business exception that quotes the argument.
                    throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数“%1”。", "ExamineCheckServiceHelper_5", "epm-eb-business", args[0].toString()));
                }
            }
        });
        // Text overload of NOTNULL: StringUtils.isNotEmpty returns false for both null and "", so
        // an empty string counts as empty here; unlike the numeric overload, it does not call
        // setCanNullData on the member.
        define(new FunCalc("NOTNULL", ResManager.loadKDString("不为空","FunCalcFactory_07","epm-eb-business"),
            Type.Boolean, new Type[]{Type.String}) {
        @Override
        public Object calc(Evaluator evaluator, IExpress[] args) {
            evaluator.setAllNull(false);
            if (args[0] instanceof MemberGroupExpr) {
                String o = (String) args[0].calc(evaluator);
                return StringUtils.isNotEmpty(o);
            } else {
                throw new KDBizException(ResManager.loadResFormat("NOTNULL函数参数必须为成员,当前参数“%1”。", "ExamineCheckServiceHelper_5", "epm-eb-business", args[0].toString()));
            }
        }
    });
        // YEAR函数, 只接受成员, 只取前4位数
        define(new FunCalc("Year", ResManager.loadKDString("不为空", "FunCalcFactory_07", "epm-eb-business"),
                Type.Number, new Type[]{Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                evaluator.setAllNull(false);
                if (args[0] instanceof MemberGroupExpr) {
                    MemberGroupExpr groupExpr = (MemberGroupExpr) args[0];
                    groupExpr.setCanNullData(false);
                    String dateStr = (String) args[0].calc(evaluator);
                    // Only the first four characters are parsed, e.g. "1234xyz" gives 1234; null
                    // or a value shorter than four characters gives null, and four leading
                    // characters that are not numeric make the BigDecimal constructor throw
                    // NumberFormatException.
                    if (dateStr != null && (dateStr.length() >= 4)) {
                        return new BigDecimal(StringUtils.substring(dateStr, 0, 4));
                    }
                    return null;
                } else {
                    throw new KDBizException(ResManager.loadResFormat("Year函数参数必须为成员,当前参数“%1”。", "ExamineCheckServiceHelper_7", "epm-eb-business", args[0].toString()));
                }
            }
        });

        // Only the selected branch is evaluated, so the other branch's side effects never run. In
        // this numeric overload the condition is evaluated against evaluator.push(), while the
        // chosen branch uses the original evaluator.
        define(new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.Number, Type.Number},
                new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // The condition must produce a non-null Boolean for the unboxing cast to succeed.
                boolean o0 = (boolean) args[0].calc(evaluator.push());
                IExpress arg;
                if (o0) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                // A missing branch expression makes the IF produce null instead of failing.
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });
        // String-branch IF, which evaluates the condition directly on the evaluator instead of on
        // a pushed one.
        define(new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.String, Type.String},
                new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean) args[0].calc(evaluator);
                IExpress arg;
                if (o0) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });
        // Boolean-branch IF, with the same branch selection and null-branch handling as the string
        // overload.
        define(new FunCalc("IF", "if", Type.Boolean, new Type[]{Type.Boolean, Type.Boolean, Type.Boolean},
                new boolean[]{false, false, false}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                boolean o0 = (boolean) args[0].calc(evaluator);
                IExpress arg;
                if (o0) {
                    arg = args[1];
                } else {
                    arg = args[2];
                }
                if (arg != null) {
                    return arg.calc(evaluator);
                }
                return null;
            }
        });

        // Checks a comparison against an absolute tolerance: args[0] is the comparison and args[1]
        // is the tolerance. When the plain comparison already gives the expected answer, that
        // answer is returned as it is; otherwise the difference left - right is tested against the
        // tolerance.
        define(new FunCalc("absoluteCompare", "absoluteCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // 已阈值为准
                boolean o0 = (boolean) args[0].calc(evaluator);
                // Saves the all-null flag produced by the comparison, so it can be put back after
                // evaluating the tolerance; evaluating the tolerance may change that flag.
                boolean allNull = evaluator.isAllNull();
                // For "<>" the cases are mirrored: values that differ must differ by more than the
                // tolerance to return true, and values that are equal return false without any
                // tolerance check.
                if ((args[0] instanceof BinaryExpr) && (((BinaryExpr) args[0]).getOperType() instanceof NotEqualOper)) {
                    if (o0) {
                        BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                        evaluator.setAllNull(allNull);
                        // A null or zero tolerance means no tolerance, so the plain comparison
                        // result stands.
                        if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                            return true;
                        }
                        BinaryExpr binaryExpr = (BinaryExpr) args[0];
                        IExpress[] newArgs = {binaryExpr.getLeft(), binaryExpr.getRight()};
                        for (IExpress newArg : newArgs) {
                            // Operands that are not numbers cannot be subtracted, so the plain
                            // comparison result is returned.
                            if (newArg.getReturnType() != Type.Number) {
                                return true;
                            }
                        }

                        // Uses entry 0 of "-", which is the numeric subtraction overload because
                        // define appends in registration order; null operands follow that
                        // overload's rules, e.g. null - 5 = -5.0.
                        BigDecimal calcResult = (BigDecimal) defaultFunTable.get("-").get(0).calc(evaluator, newArgs);
                        if (calcResult == null) {
                            return true;
                        }

                        // For "<>", compare passes only when |difference| exceeds the tolerance,
                        // e.g. 100 vs 103 with tolerance 2 gives |-3| > 2, so true.
                        return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                    }
                    return false;
                } else {
                    // For the other operators, a comparison that already holds returns true at the
                    // end of this method, and only a failing comparison is rechecked against the
                    // tolerance.
                    if (!o0) {
                        BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                        evaluator.setAllNull(allNull);
                        if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                            return false;
                        }
                        // In this branch args[0] is cast without a type check, so a first argument
                        // that is not a BinaryExpr and evaluates to false raises
                        // ClassCastException.
                        BinaryExpr binaryExpr = (BinaryExpr) args[0];
                        IExpress[] newArgs = {binaryExpr.getLeft(), binaryExpr.getRight()};
                        for (IExpress newArg : newArgs) {
                            if (newArg.getReturnType() != Type.Number) {
                                return false;
                            }
                        }

                        BigDecimal calcResult = (BigDecimal) defaultFunTable.get("-").get(0).calc(evaluator, newArgs);
                        if (calcResult == null) {
                            return false;
                        }

                        // Example with "=": 100 vs 100.5 compares false, the difference is -0.5,
                        // and tolerance 1 >= 0.5, so the check passes.
                        return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                    }
                }
                return true;
            }
        });

        // Same structure as absoluteCompare, but the tolerance applies to the relative change left
        // / right - 1 instead of to the plain difference.
        define(new FunCalc("relativeCompare", "relativeCompare", Type.Boolean, new Type[]{Type.Boolean, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // 已阈值为准
                boolean o0 = (boolean) args[0].calc(evaluator);
                boolean allNull = evaluator.isAllNull();
                if ((args[0] instanceof BinaryExpr) && (((BinaryExpr) args[0]).getOperType() instanceof NotEqualOper)) {
                    if (o0) {
                        BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                        evaluator.setAllNull(allNull);
                        if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                            return true;
                        }
                        BinaryExpr binaryExpr = (BinaryExpr) args[0];
                        if (binaryExpr.getLeft().getReturnType() != Type.Number || binaryExpr.getRight().getReturnType() != Type.Number) {
                            return true;
                        }

                        // Left and right are evaluated again here, separately from the evaluation
                        // of the whole comparison above.
                        BigDecimal o1 = (BigDecimal) binaryExpr.getLeft().calc(evaluator);
                        BigDecimal o2 = (BigDecimal) binaryExpr.getRight().calc(evaluator);
                        BigDecimal calcResult = null;
                        // 除数为0时，按本期为准
                        if (o2 == null || BigDecimal.ZERO.compareTo(o2) == 0) {
                            // A null or zero base makes the left value itself the measure, e.g. 50
                            // vs 0 gives 50, which is then compared against the tolerance.
                            calcResult = o1;
                        } else if (o1 != null) {
                            // Ratio at 8 decimal places, half-up, minus one: 110 vs 100 gives
                            // 1.10000000 - 1.0 = 0.10000000; with "=" and tolerance 0.2 this
                            // passes.
                            calcResult = o1.divide(o2, 8, BigDecimal.ROUND_HALF_UP).subtract(oneDecimal);
                        }

                        // A null left value, or a result too large to fit in a double, keeps the
                        // plain comparison result instead of applying the tolerance.
                        if (calcResult == null || !isNumber(calcResult)) {
                            return true;
                        }

                        // For "<>" this returns true only when the relative change exceeds the
                        // tolerance; for example, 0.1 against tolerance 0.05 passes.
                        return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                    }
                    return false;
                } else {
                    if (!o0) {
                        BigDecimal tolerance = (BigDecimal) args[1].calc(evaluator);
                        evaluator.setAllNull(allNull);
                        if (tolerance == null || BigDecimal.ZERO.compareTo(tolerance) == 0) {
                            return false;
                        }
                        BinaryExpr binaryExpr = (BinaryExpr) args[0];
                        if (binaryExpr.getLeft().getReturnType() != Type.Number || binaryExpr.getRight().getReturnType() != Type.Number) {
                            return false;
                        }

                        BigDecimal o1 = (BigDecimal) binaryExpr.getLeft().calc(evaluator);
                        BigDecimal o2 = (BigDecimal) binaryExpr.getRight().calc(evaluator);
                        BigDecimal calcResult = null;
                        // 除数为0时，按本期为准
                        if (o2 == null || BigDecimal.ZERO.compareTo(o2) == 0) {
                            calcResult = o1;
                        } else if (o1 != null) {
                            calcResult = o1.divide(o2, 8, BigDecimal.ROUND_HALF_UP).subtract(oneDecimal);
                        }

                        if (calcResult == null || !isNumber(calcResult)) {
                            return false;
                        }

                        return compare(binaryExpr.getOperType().getOper(), tolerance, calcResult);
                    }
                }
                return true;
            }
        });
        // 初始化注册比较函数
        define(new FunCalc("<", "<", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            // Numeric relational overloads share one pattern: both sides null goes to
            // handlerNullTuple, exactly one null side is replaced by zero, and operands that are
            // not both BigDecimal compare as false.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                Object result0 = args[0].calc(evaluator);
                Object resutl1 = args[1].calc(evaluator);
                if (result0 == null && resutl1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // 单个有一个为空时，取0值比较
                if (result0 == null) {
                    // Only one side can be null here, because the both-null case has already
                    // returned; e.g. null < 5 becomes 0 < 5, which is true.
                    result0 = zeroDecimal;
                } else if (resutl1 == null) {
                    resutl1 = zeroDecimal;
                }

                if (result0 instanceof BigDecimal && resutl1 instanceof BigDecimal) {
                    BigDecimal o0 = (BigDecimal)result0;
                    BigDecimal o1 = (BigDecimal)resutl1;
                    // compareTo ignores scale, so 2.0 and 2.00 count as equal in all the numeric
                    // comparisons.
                    return o0.compareTo(o1) < 0;
                }
                // 类型无法比较
                return false;
            }

        });

        // Same null and zero rules as "<"; in addition, when both sides evaluate to String, this
        // overload returns whether they are equal.
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                Object result0 = args[0].calc(evaluator);
                Object resutl1 = args[1].calc(evaluator);
                if (result0 == null && resutl1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // 单个有一个为空时，取0值比较
                if (result0 == null) {
                    result0 = zeroDecimal;
                } else if (resutl1 == null) {
                    resutl1 = zeroDecimal;
                }

                if (result0 instanceof String && resutl1 instanceof String) {
                    return (result0).equals(resutl1);
                }
                if (result0 instanceof BigDecimal && resutl1 instanceof BigDecimal) {
                    BigDecimal o0 = (BigDecimal)result0;
                    BigDecimal o1 = (BigDecimal)resutl1;
                    return  o0.compareTo(o1) <= 0;
                }
                // 类型无法比较
                return false;
            }
        });

        // Inequality through compareTo != 0, so values that differ only in scale are not unequal;
        // two Strings are compared with equals.
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                Object result0 = args[0].calc(evaluator);
                Object resutl1 = args[1].calc(evaluator);
                if (result0 == null && resutl1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // 单个有一个为空时，取0值比较
                if (result0 == null) {
                    result0 = zeroDecimal;
                } else if (resutl1 == null) {
                    resutl1 = zeroDecimal;
                }

                if (result0 instanceof String && resutl1 instanceof String) {
                    return !(result0).equals(resutl1);
                }
                if (result0 instanceof BigDecimal && resutl1 instanceof BigDecimal) {
                    BigDecimal o0 = (BigDecimal)result0;
                    BigDecimal o1 = (BigDecimal)resutl1;
                    return  o0.compareTo(o1) != 0;
                }
                // 类型无法比较
                return false;
            }
        });


        // Numeric equality through compareTo == 0, e.g. null = 0 becomes 0 = 0, which is true; two
        // Strings are compared with equals.
        define(new FunCalc("=", "=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                Object result0 = args[0].calc(evaluator);
                Object resutl1 = args[1].calc(evaluator);
                if (result0 == null && resutl1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // 单个有一个为空时，取0值比较
                if (result0 == null) {
                    result0 = zeroDecimal;
                } else if (resutl1 == null) {
                    resutl1 = zeroDecimal;
                }

                if (result0 instanceof String && resutl1 instanceof String) {
                    return (result0).equals(resutl1);
                }
                if (result0 instanceof BigDecimal && resutl1 instanceof BigDecimal) {
                    BigDecimal o0 = (BigDecimal)result0;
                    BigDecimal o1 = (BigDecimal)resutl1;
                    return  o0.compareTo(o1) == 0;
                }
                // 类型无法比较
                return false;
            }
        });


        // Only BigDecimal pairs can satisfy ">"; any other pair of types returns false.
        define(new FunCalc(">", ">", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                Object result0 = args[0].calc(evaluator);
                Object resutl1 = args[1].calc(evaluator);
                if (result0 == null && resutl1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // 单个有一个为空时，取0值比较
                if (result0 == null) {
                    result0 = zeroDecimal;
                } else if (resutl1 == null) {
                    resutl1 = zeroDecimal;
                }

                if (result0 instanceof BigDecimal && resutl1 instanceof BigDecimal) {
                    BigDecimal o0 = (BigDecimal)result0;
                    BigDecimal o1 = (BigDecimal)resutl1;
                    return  o0.compareTo(o1) > 0;
                }
                // 类型无法比较
                return false;
            }
        });
        // Same null-to-zero substitution as the other numeric comparisons, e.g. 3 >= null becomes
        // 3 >= 0, which is true.
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.Number, Type.Number}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                Object result0 = args[0].calc(evaluator);
                Object resutl1 = args[1].calc(evaluator);
                if (result0 == null && resutl1 == null) {
                    return handlerNullTuple(this, evaluator);
                }
                // 单个有一个为空时，取0值比较
                if (result0 == null) {
                    result0 = zeroDecimal;
                } else if (resutl1 == null) {
                    resutl1 = zeroDecimal;
                }

                if (result0 instanceof String && resutl1 instanceof String) {
                    return (result0).equals(resutl1);
                }
                if (result0 instanceof BigDecimal && resutl1 instanceof BigDecimal) {
                    BigDecimal o0 = (BigDecimal)result0;
                    BigDecimal o1 = (BigDecimal)resutl1;
                    return  o0.compareTo(o1) >= 0;
                }
                // 类型无法比较
                return false;
            }
        });

        // 字符串比较,走compareTo比较逻辑
        define(new FunCalc("<", "<", Type.Boolean, new Type[]{Type.String, Type.String}) {
            // String overloads compare lexicographically with String.compareTo, and a null string
            // sorts before any non-null one: null < "a" is true.
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                } else if (o0 == null) {
                    return true;
                } else if (o1 == null) {
                    return false;
                } else {
                    return (o0.compareTo(o1) < 0);
                }
            }
        });
        // Under the null-sorts-first rule, a null left side is always <= a non-null right side,
        // and a non-null left side is never <= null.
        define(new FunCalc("<=", "<=", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                } else if (o0 == null) {
                    return true;
                } else if (o1 == null) {
                    return false;
                } else {
                    return (o0.compareTo(o1) <= 0);
                }
            }
        });

        // 字符串不等比较
        define(new FunCalc("<>", "<>", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                // A null on exactly one side always counts as not equal; two non-null strings use
                // case-sensitive equals.
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                } else if (o0 == null) {
                    return true;
                } else if (o1 == null) {
                    return true;
                } else {
                    return !(o0.equals(o1));
                }
            }
        });


        // Exactly one null side gives false; only two non-null, character-equal strings give true.
        define(new FunCalc("=", "=", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                } else if (o0 == null) {
                    return false;
                } else if (o1 == null) {
                    return false;
                } else {
                    return o0.equals(o1);
                }
            }
        });

        // Mirror of "<": a non-null left side is greater than a null right side, and a null left
        // side is never greater.
        define(new FunCalc(">", ">", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                } else if (o0 == null) {
                    return false;
                } else if (o1 == null) {
                    return true;
                } else {
                    return (o0.compareTo(o1) > 0);
                }
            }

        });

        // Same null ordering as ">", with equal non-null strings also passing.
        define(new FunCalc(">=", ">=", Type.Boolean, new Type[]{Type.String, Type.String}) {
            @Override
            public Object calc(Evaluator evaluator, IExpress[] args) {
                String o0 = (String) args[0].calc(evaluator);
                String o1 = (String) args[1].calc(evaluator);
                if (o0 == null && o1 == null) {
                    return handlerNullTuple(this, evaluator);
                } else if (o0 == null) {
                    return false;
                } else if (o1 == null) {
                    return true;
                } else {
                    return (o0.compareTo(o1) >= 0);
                }
            }
        });
    }
    /**
     * 两个公式都为空时
     * true: <= , = , >=
     * false: < , <> , >
     */
    private static boolean handlerNullTuple(FunCalc funCalc, Evaluator evaluator) {
        // Both sides null count as equal: operators that allow equality return true and strict
        // ones return false. Any other name also returns false.
        switch (funCalc.getName()) {
            case "<" :
            case "<>" :
            case ">" :
                return false;
            case ">=" :
            case "=" :
            case "<=" :
                return true;
            default :
                return false;
        }
    }

    /**
     * 比较比较符号
     * @param symbol 比较符号
     * @param tolerance 阈值
     * @param calcResult 比较值
     * @return 是否通过
     */
    private static Boolean compare(String symbol, BigDecimal tolerance, BigDecimal calcResult) {
        // Each case tests the absolute value of the measured result against the tolerance, so the
        // sign of a difference or change is ignored. A symbol not listed here returns false.
        switch (symbol) {
            case "=":
            case "==":
            case ">=":
            case "<=":
                // 返回true为通过
                return tolerance.compareTo(calcResult.abs()) >= 0;
            // Inequality passes only when the magnitude exceeds the tolerance, e.g. tolerance 2
            // and result -3 gives 2 < 3, so true.
            case "!=":
            case "<>":
                return tolerance.compareTo(calcResult.abs()) < 0;
            // Strict operators require the magnitude to be strictly below the tolerance: a result
            // exactly equal to the tolerance fails here but would pass for "=" or ">=".
            case ">":
            case "<":
                return tolerance.compareTo(calcResult.abs()) > 0;
            default:
                return false;
        }
    }

    /**
     * BigDecimal itself cannot be infinite or NaN, so this only catches values whose doubleValue
     * overflows the double range and becomes infinite.
     */
    private static boolean isNumber(BigDecimal calc) {
        Double _double = calc.doubleValue();
        return !_double.isInfinite() && !_double.isNaN();
    }


    private static void define(FunCalc funCalc) {
        // Overloads with the same name are appended in registration order, so list position
        // follows the order of the calls above; the list is created on the first definition of a
        // name.
        defaultFunTable.computeIfAbsent(funCalc.getName(), v -> Lists.newArrayListWithExpectedSize(2)).add(funCalc);
    }
}
