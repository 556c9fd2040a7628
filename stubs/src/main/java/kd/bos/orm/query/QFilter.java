/*
 * Stand-in of the kd.bos platform: a filter on an entity's fields, tested by the in-memory store. A property
 * is a field key, "id", "<entry>.<field>" (any row matches) or "<basedata>.<field>"; a basedata field alone
 * compares its pk. Filters joined by and/or are applied left to right. As in SQL, "!=" against a null value
 * matches no row.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        joined.add(new Object[]{true, other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        joined.add(new Object[]{false, other});
        return this;
    }

    /** Host part: whether the object passes this filter and those joined to it. */
    public boolean test(DynamicObject obj) {
        boolean pass = testSelf(obj);
        for (Object[] j : joined) {
            // Joined filters fold in the order they were added, with no precedence: a.or(b).and(c)
            // tests as (a or b) and c, and once pass is false an and-joined filter is not
            // evaluated.
            pass = (Boolean) j[0] ? pass && ((QFilter) j[1]).test(obj) : pass || ((QFilter) j[1]).test(obj);
        }
        return pass;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> actuals = new ArrayList<>();
        collect(obj, property.split("\\."), 0, actuals);
        for (Object actual : actuals) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object at, String[] path, int i, List<Object> out) {
        if (at instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) at) {
                collect(row, path, i, out);
            }
        } else if (i == path.length || at == null) {
            out.add(at instanceof DynamicObject ? ((DynamicObject) at).getPkValue() : at);
        } else {
            collect(((DynamicObject) at).get(path[i]), path, i + 1, out);
        }
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return value != null && !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return actual == null || "".equals(actual.toString());
            case "is not null":
                return actual != null && !"".equals(actual.toString());
            default:
                throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            // Null equals only null or an empty string, so "=" with a null value also matches
            // fields that hold "".
            return a == b || "".equals(String.valueOf(a == null ? b : a));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return asBoolean(a) == asBoolean(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean asBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(millis(a), millis(b));
        }
        // Numeric text compares as a number only beside a Number: "10" against 9 gives 10 > 9, but
        // "10" against "9" falls to text order and is smaller.
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static long millis(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : ((Number) v).longValue();
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v.toString().matches("-?\\d+(\\.\\d+)?");
    }
}
