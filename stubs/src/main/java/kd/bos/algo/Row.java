// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: one row of a
// DataSet, read by field name (case-insensitive; an unknown name throws) or by position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) { return values[meta.getFieldIndex(field)]; }

    public Object get(int index) { return values[index]; }

    public String getString(String field) { return Values.text(get(field)); }

    public BigDecimal getBigDecimal(String field) { return Values.number(get(field)); }

    public BigDecimal getBigDecimal(int index) { return Values.number(get(index)); }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? (Long) ((Number) v).longValue() : Values.number(v).longValue();
    }

    public Date getDate(String field) {
        Object v = get(field);
        Date d = Values.toDate(v);
        if (d == null && v != null) {
            throw new IllegalArgumentException("Field '" + field + "' is not a date: '" + v + "'");
        }
        return d;
    }
}
