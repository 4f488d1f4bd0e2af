// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: grouping by key
// fields with sum / max / maxP / count. finish() gives the key fields, then the aggregates in call order, one row
// per group in order of first appearance (keys equal by value; null is a key of its own). Without keys there is
// exactly one row, also over no rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final int[] keyIdx;
    private final List<String> names = new ArrayList<>(); // keys, then aggregates
    private final List<Agg> aggs = new ArrayList<>();

    /** kind: 's' sum, 'm' max, 'p' maxP (value on the row of the largest p), 'c' count. */
    private record Agg(char kind, Expr.Node value, Expr.Node p) {
    }

    /** A group's first row, row count, and per aggregate its value so far and (maxP) the largest p so far. */
    private static final class Group {
        final Object[] first;
        long count;
        final Object[] value;
        final Object[] bestP;

        Group(Object[] first, int aggs) {
            this.first = first;
            this.value = new Object[aggs];
            this.bestP = new Object[aggs];
        }
    }

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        RowMeta meta = source.getRowMeta();
        keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
            names.add(meta.getFieldNames()[keyIdx[i]]);
        }
    }

    private GroupbyDataSet add(char kind, String expr, String p, String name) {
        RowMeta meta = source.getRowMeta();
        aggs.add(new Agg(kind, expr == null ? null : Expr.parse(expr, meta), p == null ? null : Expr.parse(p, meta)));
        names.add(name);
        return this;
    }

    /** Sum of a field (or expression), named as written; nulls skipped; Long while all values are whole. */
    public GroupbyDataSet sum(String field) { return add('s', field, null, field); }

    public GroupbyDataSet sum(String expr, String alias) { return add('s', expr, null, alias); }

    public GroupbyDataSet max(String expr, String alias) { return add('m', expr, null, alias); }

    /** The value of field on the row where p is largest (the first such row on ties; rows with null p skipped). */
    public GroupbyDataSet maxP(String p, String field, String alias) { return add('p', field, p, alias); }

    public GroupbyDataSet count() { return count("count"); }

    public GroupbyDataSet count(String alias) { return add('c', null, null, alias); }

    public DataSet finish() {
        Map<List<Object>, Group> groups = new LinkedHashMap<>();
        for (Object[] r : source.data()) {
            List<Object> key = new ArrayList<>(keyIdx.length);
            for (int i : keyIdx) {
                key.add(Values.groupKey(r[i]));
            }
            Group g = groups.computeIfAbsent(key, k -> new Group(r, aggs.size()));
            g.count++;
            for (int j = 0; j < aggs.size(); j++) {
                Agg a = aggs.get(j);
                switch (a.kind) {
                    case 's' -> {
                        Object v = a.value.eval(r);
                        g.value[j] = v == null ? g.value[j] : Values.plus(g.value[j], v);
                    }
                    case 'm' -> {
                        Object v = a.value.eval(r);
                        if (v != null && (g.value[j] == null || Values.compare(v, g.value[j]) > 0)) {
                            g.value[j] = v;
                        }
                    }
                    case 'p' -> {
                        Object p = a.p.eval(r);
                        if (p != null && (g.bestP[j] == null || Values.compare(p, g.bestP[j]) > 0)) {
                            g.bestP[j] = p;
                            g.value[j] = a.value.eval(r);
                        }
                    }
                    default -> { } // count: g.count
                }
            }
        }
        if (keyIdx.length == 0 && groups.isEmpty()) {
            groups.put(new ArrayList<>(), new Group(null, aggs.size()));
        }
        List<Object[]> out = new ArrayList<>();
        for (Group g : groups.values()) {
            Object[] o = new Object[names.size()];
            for (int i = 0; i < keyIdx.length; i++) {
                o[i] = g.first[keyIdx[i]];
            }
            for (int j = 0; j < aggs.size(); j++) {
                o[keyIdx.length + j] = aggs.get(j).kind == 'c' ? (Object) g.count : g.value[j];
            }
            out.add(o);
        }
        return new DataSet(RowMeta.of(names), out);
    }
}
