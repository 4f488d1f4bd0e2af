// Stand-in for the Cosmic platform (kd.bos): the base of a report's data plug-in. The host calls query,
// then getColumns on the same instance, and shows the DataSet under those columns.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
