// Stand-in for the host platform's query filter: a condition on a (dotted) property, joined with
// others by and/or, evaluated against stored rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Evaluates filters in memory against DynamicObject rows rather than as a database query. The
 * and/or parts apply left to right with no precedence, so a.and(b).or(c) means (a and b) or c. A
 * path through entry rows yields one value per row. The condition holds if any value matches, or,
 * for a negative operator, if any value fails to match. Comparison unwraps objects to their
 * primary keys and compares dates as dates. It compares numbers and numeric strings as decimals
 * and anything else as text, with null sorting first.
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row passes every filter (null filters pass). */
    public static boolean test(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        // A property of "1" compares the constant 1 with the value, so new QFilter("1", "=", 1)
        // passes every row and "!=" with value 1 passes none.
        if ("1".equals(property) && value != null) {
            return compare(1, value) == 0 == "=".equals(cp);
        }
        List<Object> actuals = new ArrayList<>();
        collect(row, property, actuals);
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.equals("not in") || cp.equals("not like");
        for (Object actual : actuals) {
            if (matches(actual) != negative) {
                return true;
            }
        }
        return false;
    }

    /** Every value at a dotted path; a path through entry rows gives one value per row. */
    static void collect(Object current, String path, List<Object> out) {
        if (current instanceof Collection) {
            Collection<?> rows = (Collection<?>) current;
            if (rows.isEmpty()) {
                // no entry rows: an id reads as 0, as the host's base-data id columns do
                out.add(path.equals("id") || path.endsWith(".id") ? (Object) 0L : null);
            }
            for (Object row : rows) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        if (object.getValues().containsKey(path)) {
            out.add(object.getValues().get(path));
            return;
        }
        if (!path.contains(".")) {
            out.add(object.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String rest = path.substring(dot + 1);
        Object head = object.get(path.substring(0, dot));
        if ("id".equals(rest) && !(head instanceof Collection)) {
            out.add(object.get(path));
        } else {
            collect(head, rest, out);
        }
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return compare(actual, value) == 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
            case "not in":
                for (Object candidate : values(value)) {
                    if (compare(actual, candidate) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return actual != null && likePattern(String.valueOf(value)).matcher(DynamicObject.text(actual)).matches();
            case "ftlike":
                return actual != null && DynamicObject.text(actual).contains(String.valueOf(value).replace("%", ""));
            case "is null":
                return actual == null || "".equals(actual) || " ".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual) && !" ".equals(actual);
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Compares a stored value with a filter value the way the database would. */
    static int compare(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual == null || expected == null) {
            return actual == expected ? 0 : actual == null ? -1 : 1;
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return DynamicObject.text(actual).compareTo(DynamicObject.text(expected));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
