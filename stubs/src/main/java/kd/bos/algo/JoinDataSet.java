// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: inner and left
// joins on key pairs. Keys match by value (numbers by value, also against numeric strings); nulls never match.
// A selected name is looked up on its own side first, then on the other.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepUnmatched;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftNames;
    private String[] rightNames;

    JoinDataSet(DataSet left, DataSet right, boolean keepUnmatched) {
        this.left = left;
        this.right = Objects.requireNonNull(right, "join: the other DataSet is null");
        this.keepUnmatched = keepUnmatched;
    }

    /** A key pair; called several times, all pairs must match. */
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        this.leftNames = leftNames;
        this.rightNames = rightNames;
        return this;
    }

    /** Names looked up on the left first, then on the right. */
    public JoinDataSet select(String[] names) { return select(names, new String[0]); }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] ln = leftNames != null ? leftNames : lm.getFieldNames();
        String[] rn = rightNames != null ? rightNames : rm.getFieldNames();
        List<String> names = new ArrayList<>();
        List<int[]> cols = new ArrayList<>(); // {side 0 left / 1 right, index}
        for (String name : ln) {
            names.add(name);
            cols.add(locate(name, lm, rm, 0));
        }
        for (String name : rn) {
            names.add(name);
            cols.add(locate(name, rm, lm, 1));
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        List<Object[]> rightRows = right.data();
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.data()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                if (keysMatch(l, lk, r, rk)) {
                    out.add(build(cols, l, r));
                    matched = true;
                }
            }
            if (!matched && keepUnmatched) { out.add(build(cols, l, null)); }
        }
        return new DataSet(RowMeta.of(names), out);
    }

    private static int[] locate(String name, RowMeta own, RowMeta other, int ownSide) {
        int i = own.find(name);
        if (i >= 0) {
            return new int[] {ownSide, i};
        }
        i = other.find(name);
        if (i >= 0) {
            return new int[] {1 - ownSide, i};
        }
        throw new IllegalArgumentException("join: no field '" + name + "' in " + own + " or " + other);
    }

    private static boolean keysMatch(Object[] l, int[] lk, Object[] r, int[] rk) {
        for (int i = 0; i < lk.length; i++) {
            Object a = l[lk[i]];
            Object b = r[rk[i]];
            if (a == null || b == null || Values.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] build(List<int[]> cols, Object[] l, Object[] r) {
        Object[] o = new Object[cols.size()];
        for (int i = 0; i < o.length; i++) {
            Object[] src = cols.get(i)[0] == 0 ? l : r;
            o[i] = src == null ? null : src[cols.get(i)[1]];
        }
        return o;
    }
}
