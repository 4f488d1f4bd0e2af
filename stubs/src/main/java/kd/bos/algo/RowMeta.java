// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: the field names
// of a DataSet's rows, found case-insensitively.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(String[] names, DataType[] types) {
        this.names = names.clone();
        for (int i = 0; i < names.length; i++) {
            index.putIfAbsent(key(names[i]), i);
        }
    }

    static RowMeta of(List<String> names) { return new RowMeta(names.toArray(new String[0]), null); }

    private static String key(String name) { return name == null ? "" : name.trim().toLowerCase(Locale.ROOT); }

    public String[] getFieldNames() { return names.clone(); }

    public int getFieldCount() { return names.length; }

    /** Index of the field, case-insensitively; -1 when there is none. */
    int find(String name) {
        Integer i = index.get(key(name));
        return i == null ? -1 : i;
    }

    public int getFieldIndex(String name) {
        int i = find(name);
        if (i < 0) { throw new IllegalArgumentException("No field '" + name + "' in " + this); }
        return i;
    }

    @Override
    public String toString() { return "RowMeta[" + String.join(", ", Arrays.asList(names)) + "]"; }
}
