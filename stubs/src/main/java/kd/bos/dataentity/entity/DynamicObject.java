// Stand-in for the Cosmic platform (kd.bos): a data entity, here a record of named values (names
// case-insensitive), a nested DynamicObject being a reference and a DynamicObjectCollection an entry.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Values;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String name) {
        return values.get(name.toLowerCase(Locale.ROOT));
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(Locale.ROOT), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public long getLong(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "true".equals(getString(name)) || "1".equals(getString(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
