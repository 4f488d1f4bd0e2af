// Stand-in for the Cosmic platform (kd.bos): a query condition "property op value", chained with and/or
// left to right; tested against records by the stand-in database, and written out by toString() in the
// expression form that DataSet.filter reads.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> joins = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        return nest("AND", filter);
    }

    public QFilter or(QFilter filter) {
        return nest("OR", filter);
    }

    private QFilter nest(String join, QFilter filter) {
        joins.add(join);
        nests.add(filter);
        return this;
    }

    /** The property paths this filter and its chain read. */
    List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        nests.forEach(filter -> paths.addAll(filter.properties()));
        return paths;
    }

    /** Whether a record passes, reading its properties through resolve; the chain goes left to right. */
    boolean test(Function<String, Object> resolve) {
        boolean result = testOwn(resolve.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            boolean next = nests.get(i).test(resolve);
            result = "AND".equals(joins.get(i)) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        switch (cp) {
            case "in":
                return values().stream().anyMatch(item -> item != null && Values.compare(actual, item) == 0);
            case "like":
                return Values.like(String.valueOf(actual), String.valueOf(value));
            case "=":
                return Values.compare(actual, value) == 0;
            case "<>":
            case "!=":
                return Values.compare(actual, value) != 0;
            case ">":
                return Values.compare(actual, value) > 0;
            case ">=":
                return Values.compare(actual, value) >= 0;
            case "<":
                return Values.compare(actual, value) < 0;
            case "<=":
                return Values.compare(actual, value) <= 0;
            // This stub accepts only the operators listed above. Other operators that the
            // platform's QFilter takes, such as "not in", "not like" or "is null", reach this
            // branch and throw IllegalArgumentException.
            default:
                throw new IllegalArgumentException("QFilter: unknown operator " + cp);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + ("in".equals(cp) ? inList() : literal(value));
        String last = null;
        for (int i = 0; i < nests.size(); i++) {
            QFilter nest = nests.get(i);
            String nestText = nest.nests.isEmpty() ? nest.toString() : "(" + nest + ")";
            if (last != null && !last.equals(joins.get(i))) {
                text = "(" + text + ")";
            }
            last = joins.get(i);
            text = text + " " + last + " " + nestText;
        }
        return text;
    }

    private String inList() {
        return value == null ? "(null)" : values().stream().map(QFilter::literal).collect(Collectors.joining(",", "(", ")"));
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
