package kd.swc.hsas.report.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import host.ReportRunner;
import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.StandInDatabase;

/** Runs a report plug-in on the test data as the host does. */
final class ReportTestSupport {

    private ReportTestSupport() {
    }

    /** Loads src/test/resources/report-data.json; its user is a superuser unless superUser is false. */
    static void loadData(boolean superUser) throws IOException {
        // A missing resource gives null here, and readAllBytes then throws NullPointerException.
        try (InputStream in = ReportTestSupport.class.getResourceAsStream("/report-data.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The replacement needs the exact text "\"superuser\": true" in the data file. With
            // other spacing, loadData(false) still loads a superuser.
            StandInDatabase.load(superUser ? json : json.replace("\"superuser\": true", "\"superuser\": false"));
        }
    }

    /** query, then getColumns: the header line and one line per row, tab-separated. */
    static List<String> run(AbstractReportListDataPlugin plugin, String filterJson) throws Throwable {
        return ReportRunner.run(plugin, ReportRunner.filterInfo(filterJson));
    }

    /** The values of the rows under the column with this key. */
    static List<String> column(List<String> lines, String key) {
        String[] header = lines.get(0).split("\t");
        // A key that is not in the header throws NoSuchElementException rather than failing an
        // assertion. Hidden columns match too, since "(hidden)" follows the brackets.
        int index = IntStream.range(0, header.length).filter(i -> header[i].contains("[" + key + "]")).findFirst().orElseThrow();
        // The limit -1 keeps trailing empty values. Without it a row with blank last columns would
        // be too short for index.
        return lines.stream().skip(1).map(line -> line.split("\t", -1)[index]).collect(Collectors.toList());
    }

    /** The title message the report puts on its first row. */
    static String titleMsg(AbstractReportListDataPlugin plugin, String filterJson) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(ReportRunner.filterInfo(filterJson));
        // Only query is called, not getColumns. An empty data set would make next() throw.
        DataSet dataSet = plugin.query(param, null);
        return dataSet.iterator().next().getString("titlemsg");
    }
}
