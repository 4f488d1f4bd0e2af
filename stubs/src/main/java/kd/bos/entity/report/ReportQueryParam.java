// Stand-in for the Cosmic platform (kd.bos): what the report framework hands a report plug-in's query.
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
