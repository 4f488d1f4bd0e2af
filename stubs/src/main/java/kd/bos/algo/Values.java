// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: the value semantics
// shared by DataSet expressions and the stand-in database's QFilter (comparison, like, number and date coercion).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public final class Values {
    private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    /**
     * Compares two non-null values: numbers by value (also against a string that reads as a number), dates
     * (also against a date-shaped string), booleans (also against "true"/"false"/"1"/"0" and numbers 1/0),
     * otherwise the texts.
     */
    public static int compare(Object a, Object b) {
        BigDecimal x = a instanceof String s ? parseNumber(s) : toBigDecimal(a);
        BigDecimal y = b instanceof String s ? parseNumber(s) : toBigDecimal(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date d && b instanceof Date e) {
            return Long.compare(d.getTime(), e.getTime());
        }
        if (a instanceof Date d && b instanceof String s) {
            return compareDateText(d, s);
        }
        if (a instanceof String s && b instanceof Date d) {
            return -compareDateText(d, s);
        }
        Boolean p = a instanceof Boolean || b instanceof Boolean ? toBoolean(a) : null;
        Boolean q = p != null ? toBoolean(b) : null;
        return q != null ? Boolean.compare(p, q) : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int compareDateText(Date d, String s) {
        Date e = toDate(s);
        return e != null ? Long.compare(d.getTime(), e.getTime())
            : new SimpleDateFormat(DATETIME).format(d).compareTo(s);
    }

    /** SQL like on the whole string: % any run, _ one character; case-sensitive. */
    public static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        pattern.chars().forEach(c -> re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote("" + (char) c)));
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** A number by value, or a string that reads as a number; null for null and for anything else. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal d) {
            return d;
        }
        if (v instanceof BigInteger i) {
            return new BigDecimal(i);
        }
        if (integral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v instanceof String s ? parseNumber(s) : null;
    }

    /** A date as is, a string shaped yyyy-MM-dd HH:mm:ss or yyyy-MM-dd parsed; null for anything else. */
    public static Date toDate(Object v) {
        if (v instanceof Date d) {
            return d;
        }
        if (!(v instanceof String)) {
            return null;
        }
        String s = ((String) v).trim();
        for (String pattern : new String[] {DATETIME, "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        return null;
    }

    private static BigDecimal parseNumber(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = String.valueOf(v).trim();
        return s.equalsIgnoreCase("true") || s.equals("1") ? Boolean.TRUE
            : s.equalsIgnoreCase("false") || s.equals("0") ? Boolean.FALSE : null;
    }

    // ---- helpers of the DataSet stand-in ----

    /** Text of a value: null stays null, BigDecimal plain, others String.valueOf. */
    static String text(Object v) {
        return v == null ? null : v instanceof BigDecimal d ? d.toPlainString() : String.valueOf(v);
    }

    static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** toBigDecimal, but a non-null value that is not a number throws. */
    static BigDecimal number(Object v) {
        BigDecimal d = toBigDecimal(v);
        if (d == null && v != null) {
            throw new IllegalArgumentException("Not a number: '" + v + "'");
        }
        return d;
    }

    /** acc + v for sums and running totals (acc null: nothing summed yet); Long while all values are whole. */
    static Object plus(Object acc, Object v) {
        if (acc == null) {
            return integral(v) ? (Object) ((Number) v).longValue() : number(v);
        }
        if (acc instanceof Long l && integral(v)) {
            return Math.addExact(l, ((Number) v).longValue());
        }
        return number(acc).add(number(v));
    }

    /** Grouping key of a value: numbers by value, dates by instant, others as they are. */
    static Object groupKey(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v).stripTrailingZeros();
            return d.signum() == 0 ? BigDecimal.ZERO : d;
        }
        return v instanceof Date d ? d.toInstant() : v;
    }
}
