/*
 * Collects QFilter conditions in the order they are added. toArray returns them as an array, and
 * toFilter folds them into one filter with and.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器：收集多个条件，依次 and
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    /**
     * Appends the filter just as add does; the filters are only joined later, by toFilter or by
     * whoever receives the array.
     */
    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public QFilter toFilter() {
        // Stays null when no filter was added.
        QFilter result = null;
        for (QFilter filter : filters) {
            // Example: filters a, b and c give a.and(b).and(c).
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }
}
