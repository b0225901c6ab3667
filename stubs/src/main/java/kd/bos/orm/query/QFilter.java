package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import standin.DataStore;

/**
 * Stand-in for the platform's query filter: "=" and "in" (with a collection) on a property or a
 * dotted path through referenced objects, joined with and(). Numbers compare by value.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject row) {
        Object actual = DataStore.path(row, property);
        boolean matched;
        if ("=".equals(cp)) {
            matched = same(actual, value);
        } else if ("in".equals(cp)) {
            matched = false;
            for (Object candidate : (Collection<?>) value) {
                matched = matched || same(actual, candidate);
            }
        } else {
            // Operators such as ">" or "like", which the platform's QFilter accepts, throw here.
            throw new UnsupportedOperationException(cp);
        }
        for (QFilter filter : ands) {
            matched = matched && filter.test(row);
        }
        return matched;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return actual.toString().equals(expected.toString());
    }
}
