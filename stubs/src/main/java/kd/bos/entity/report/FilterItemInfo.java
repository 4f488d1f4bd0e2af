// Stand-in for the Cosmic platform (kd.bos): one field of a report's filter form and its value.
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
