// The start (a stand-in for the Cosmic report framework, the host of the plug-ins):
//   ReportRunner <plug-in class> <data.json> <filter.json>
// loads the data file into the stand-in database, fills the report's filter form from the filter file, makes
// the plug-in, calls query then getColumns on it, and prints the leaf columns (caption[key], "(hidden)" after
// hidden ones) and one line per row with the values under those keys, tab-separated, decimals at the scale the
// report set for their column.
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StandInDatabase;

public final class ReportRunner {

    private ReportRunner() {
    }

    public static void main(String[] args) throws Throwable {
        if (args.length != 3) {
            System.err.println("usage: ReportRunner <plug-in class> <data.json> <filter.json>");
            System.exit(2);
        }
        StandInDatabase.load(Path.of(args[1]));
        FilterInfo filter = filterInfo(Files.readString(Path.of(args[2])));
        AbstractReportListDataPlugin plugin =
            (AbstractReportListDataPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        run(plugin, filter).forEach(System.out::println);
    }

    /** The filter form as the host fills it from a filter file's JSON. */
    public static FilterInfo filterInfo(String json) {
        FilterInfo filterInfo = new FilterInfo();
        JSONObject filter = JSON.parseObject(json);
        filter.forEach((key, value) -> {
            if ("commfilter".equals(key)) {
                ((JSONObject) value).forEach((entity, conditions) -> filterInfo.getCommFilter()
                    .put(entity, qFilters((JSONArray) conditions).stream().reduce(QFilter::and).orElse(null)));
            } else if ("qfilters".equals(key)) {
                filterInfo.getQFilters().addAll(qFilters((JSONArray) value));
            } else {
                filterInfo.addFilterItem(key, StandInDatabase.convert(value));
            }
        });
        return filterInfo;
    }

    private static List<QFilter> qFilters(JSONArray conditions) {
        List<QFilter> filters = new ArrayList<>();
        for (Object condition : conditions) {
            JSONArray triple = (JSONArray) condition;
            filters.add(new QFilter(triple.getString(0), triple.getString(1), StandInDatabase.convert(triple.get(2))));
        }
        return filters;
    }

    /** Runs the plug-in as the host does: query, then getColumns on the same instance; the lines to show. */
    public static List<String> run(AbstractReportListDataPlugin plugin, FilterInfo filter) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        DataSet dataSet = plugin.query(param, null);
        List<ReportColumn> columns = new ArrayList<>();
        leaves(plugin.getColumns(new ArrayList<>()), columns);
        List<String> lines = new ArrayList<>();
        lines.add(String.join("\t", columns.stream()
            .map(column -> column.getCaption() + "[" + column.getFieldKey() + "]" + (column.isHide() ? "(hidden)" : ""))
            .toArray(String[]::new)));
        List<String> names = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        for (Row row : dataSet) {
            lines.add(String.join("\t", columns.stream()
                .map(column -> names.stream().anyMatch(name -> name.equalsIgnoreCase(column.getFieldKey()))
                    ? text(row.get(column.getFieldKey()), column.getScale()) : "")
                .toArray(String[]::new)));
        }
        return lines;
    }

    private static void leaves(List<AbstractReportColumn> columns, List<ReportColumn> leaves) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) column).getChildren(), leaves);
            } else {
                leaves.add((ReportColumn) column);
            }
        }
    }

    /** A value as the host shows it: a decimal at its column's scale (half up) where the report set one. */
    private static String text(Object value, Integer scale) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            return (scale == null ? number : number.setScale(scale, RoundingMode.HALF_UP)).toPlainString();
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        return String.valueOf(value);
    }
}
