// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: rows of values under
// named fields. Every operation returns a new DataSet and leaves its input as it was; iterating does not consume
// the rows. A DataSet made by Algo from a CollectionInput reads the collection each time it is used.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DataSet implements Iterable<Row> {
    private final RowMeta rowMeta;
    private final List<Object[]> rows; // null when lazy
    private final Supplier<? extends Collection<Object[]>> source; // the CollectionInput(s), when lazy
    private List<Object[]> cursorRows;
    private int cursorPos;

    /** Rows are copied, each to the width of rowMeta (missing values null); null rows are skipped. */
    public DataSet(RowMeta rowMeta, List<Object[]> rows) { this(rowMeta, fit(rowMeta, rows), null); }

    private DataSet(RowMeta rowMeta, List<Object[]> rows, Supplier<? extends Collection<Object[]>> source) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.source = source;
    }

    static DataSet lazy(RowMeta rowMeta, Supplier<? extends Collection<Object[]>> source) {
        return new DataSet(rowMeta, null, source);
    }

    private static List<Object[]> fit(RowMeta meta, Collection<Object[]> in) {
        return in.stream().filter(Objects::nonNull).map(r -> Arrays.copyOf(r, meta.getFieldCount()))
            .collect(Collectors.toList());
    }

    /** The current rows (for a lazy DataSet, read from its collection now). Row arrays are never modified. */
    List<Object[]> data() { return rows != null ? rows : fit(rowMeta, source.get()); }

    private static DataSet of(List<String> names, List<Object[]> rows) {
        return new DataSet(RowMeta.of(names), rows, null);
    }

    public RowMeta getRowMeta() { return rowMeta; }

    public DataSet select(String selectList) {
        return select(new String[] {selectList});
    }

    /** Each item "expr [alias]" (an item may itself be a comma list); without alias the name is the item text. */
    public DataSet select(String[] items) {
        List<Expr.Item> list = Arrays.stream(items).flatMap(item -> Expr.split(item).stream())
            .map(part -> Expr.parseItem(part, rowMeta)).collect(Collectors.toList());
        List<String> names = list.stream().map(Expr.Item::name).collect(Collectors.toList());
        return of(names, data().stream().map(r -> list.stream().map(it -> it.node().eval(r)).toArray())
            .collect(Collectors.toList()));
    }

    /** Adds a field computed by expr; a name the DataSet already has is replaced in place. */
    public DataSet addField(String expr, String name) {
        Expr.Node node = Expr.parse(expr, rowMeta);
        List<Object[]> src = data();
        Object[] values = new Object[src.size()];
        for (int i = 0; i < values.length; i++) { values[i] = node.eval(src.get(i)); }
        return putColumn(name, src, values);
    }

    /** Adds the running total of field, in row order (nulls add nothing; starts from 0). */
    public DataSet addBalanceField(String field, String name) {
        int idx = rowMeta.getFieldIndex(field);
        List<Object[]> src = data();
        Object[] values = new Object[src.size()];
        Object total = 0L;
        for (int i = 0; i < values.length; i++) {
            Object v = src.get(i)[idx];
            total = v == null ? total : Values.plus(total, v);
            values[i] = total;
        }
        return putColumn(name, src, values);
    }

    private DataSet putColumn(String name, List<Object[]> src, Object[] values) {
        List<String> names = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        int idx = rowMeta.find(name);
        if (idx < 0) {
            idx = names.size();
            names.add(name);
        }
        List<Object[]> out = new ArrayList<>(src.size());
        for (int i = 0; i < values.length; i++) {
            Object[] o = Arrays.copyOf(src.get(i), names.size());
            o[idx] = values[i];
            out.add(o);
        }
        return of(names, out);
    }

    public DataSet removeFields(String[] names) {
        Set<Integer> drop = Arrays.stream(names).map(rowMeta::getFieldIndex).collect(Collectors.toSet());
        int[] kept = IntStream.range(0, rowMeta.getFieldCount()).filter(i -> !drop.contains(i)).toArray();
        String[] all = rowMeta.getFieldNames();
        List<String> keptNames = Arrays.stream(kept).mapToObj(i -> all[i]).collect(Collectors.toList());
        return of(keptNames, data().stream().map(r -> Arrays.stream(kept).mapToObj(i -> r[i]).toArray())
            .collect(Collectors.toList()));
    }

    /** Keeps the rows on which expr is true. */
    public DataSet filter(String expr) {
        Expr.Node node = Expr.parse(expr, rowMeta);
        List<Object[]> kept = data().stream().filter(r -> Expr.truth(node.eval(r))).collect(Collectors.toList());
        return new DataSet(rowMeta, kept, null);
    }

    /** Each item "field [asc|desc]" or a comma list of them; a stable sort, nulls first ascending. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            for (String part : Expr.split(item)) {
                String[] words = part.trim().split("\\s+");
                String last = words[words.length - 1].toLowerCase(Locale.ROOT);
                boolean hasDir = words.length > 1 && (last.equals("asc") || last.equals("desc"));
                String field = hasDir ? String.join(" ", Arrays.copyOf(words, words.length - 1)) : part.trim();
                int idx = rowMeta.getFieldIndex(field);
                int sign = hasDir && last.equals("desc") ? -1 : 1;
                cmp = cmp.thenComparing((a, b) -> sign * compareNullsFirst(a[idx], b[idx]));
            }
        }
        List<Object[]> out = new ArrayList<>(data());
        out.sort(cmp);
        return new DataSet(rowMeta, out, null);
    }

    private static int compareNullsFirst(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : Integer.signum(Values.compare(a, b));
    }

    /** The other's rows appended, by position, under this DataSet's names. */
    public DataSet union(DataSet other) {
        if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("union of " + rowMeta + " with " + other.rowMeta + ": counts differ");
        }
        List<Object[]> out = new ArrayList<>(data());
        out.addAll(other.data());
        return new DataSet(rowMeta, out, null);
    }

    public DataSet copy() { return new DataSet(rowMeta, rows, source); }

    public boolean isEmpty() { return data().isEmpty(); }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys == null ? new String[0] : keys);
    }

    public GroupbyDataSet groupBy() { return groupBy(new String[0]); }

    public JoinDataSet join(DataSet other) { return new JoinDataSet(this, other, false); }

    public JoinDataSet leftJoin(DataSet other) { return new JoinDataSet(this, other, true); }

    /** The DataSet's own cursor (independent of iterator()). */
    public boolean hasNext() {
        if (cursorRows == null) { cursorRows = data(); }
        return cursorPos < cursorRows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, cursorRows.get(cursorPos++));
    }

    /** A fresh iterator over the rows each call; it does not consume them. */
    @Override
    public Iterator<Row> iterator() {
        return data().stream().map(r -> new Row(rowMeta, r)).iterator();
    }

    /** Nothing to release; the DataSet stays readable. */
    public void close() {
    }
}
