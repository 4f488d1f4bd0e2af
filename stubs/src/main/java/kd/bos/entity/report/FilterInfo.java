// Stand-in for the Cosmic platform (kd.bos): the values of a report's filter form, as the host fills it.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new HashMap<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(item -> item.getPropName().equalsIgnoreCase(propName)).findFirst().orElse(null);
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object value = getValue(propName);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String propName) {
        Object value = getValue(propName);
        BigDecimal number = Values.toBigDecimal(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    public boolean getBoolean(String propName) {
        Object value = getValue(propName);
        return value instanceof Boolean ? (Boolean) value : "true".equals(value);
    }

    public Date getDate(String propName) {
        return Values.toDate(getValue(propName));
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
