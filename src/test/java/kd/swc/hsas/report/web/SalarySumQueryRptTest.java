/*
 * Checks the salary summary report, which groups records by the display scheme's dimension, here
 * admin org, and shows a head count and item sums per group below a total row. Quick mode (openway
 * 1) picks records by a period range, by belong dates (period A) or by chosen calculation periods
 * (period C). Advanced mode (openway 2) takes query filters instead. Each test loads the data
 * before running.
 */
package kd.swc.hsas.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SalarySumQueryRptTest {

    /**
     * No trailing comma, so run puts it last and each filter string it gets must end with a comma.
     */
    private static final String COMMON = """
        "org": [{"id": 1}], "calcurrency": {"id": 1, "amtprecision": 2}, "displayscheme": {"id": 301},
        "isshowtotal": true, "isshowzero": true, "isshownull": true""";
    private static final String JAN_TO_MAR = """
        "openway": "1", "period": "B", "startperiod": "2026-01-01", "endperiod": "2026-03-01", """;

    private static List<String> run(String filter) throws Throwable {
        return ReportTestSupport.run(new SalarySumQueryRpt(), "{" + filter + COMMON + "}");
    }

    @Test
    void summarisesByDimensionWithTotalRowFirst() throws Throwable {
        ReportTestSupport.loadData(true);
        // Groups are numbered in the seq column and the total row shows 总计 there; its 3 people and
        // 3800.00 are the sums of the three groups: 3000 + 300 + 500.
        assertEquals(List.of(
            " [seq]\t行政组织[adminorg.name]\t人数[personnum]\t工资[item_201]\t件数A[item_202]\t币别[currency](hidden)\trowtype[rowtype](hidden)",
            "总计\t\t3\t3800.00\t1234.57\t1\t2",
            "1\t一组\t1\t3000.00\t1234.57\t1\t1",
            "2\t一部\t1\t300.00\t0\t1\t1",
            "3\t二部\t1\t500.00\t0\t1\t1"), run(JAN_TO_MAR));
    }

    @Test
    void quickModePeriodsTakeTheirOwnRecords() throws Throwable {
        ReportTestSupport.loadData(true);
        String periodA = """
            "openway": "1", "period": "A", "belongstartdate": "2026-02-01", "belongenddate": "2026-02-28", """;
        // Belong dates that cover the second month alone give 2300.00 in total, from 一组 with
        // 2000.00 and 一部 with 300.00.
        assertEquals(List.of("2300.00", "2000.00", "300.00"), ReportTestSupport.column(run(periodA), "item_201"));
        String periodC = """
            "openway": "1", "period": "C", "calperiod": [{"id": 801}], """;
        // Calculation period 801 leaves two groups, 一组 and 二部.
        assertEquals(List.of("总计", "1", "2"), ReportTestSupport.column(run(periodC), "seq"));
        assertEquals(List.of("", "一组", "二部"), ReportTestSupport.column(run(periodC), "adminorg.name"));
    }

    @Test
    void userWhoIsNotSuperuserSeesOnlyPermittedAdminOrgsAndEmployeeGroups() throws Throwable {
        ReportTestSupport.loadData(false);
        List<String> lines = run(JAN_TO_MAR);
        // Without superuser rights, only 一组 remains, with one person.
        assertEquals(List.of("", "一组"), ReportTestSupport.column(lines, "adminorg.name"));
        assertEquals(List.of("1", "1"), ReportTestSupport.column(lines, "personnum"));
    }

    @Test
    void advancedModeAndCommonFilterNarrowTheRows() throws Throwable {
        ReportTestSupport.loadData(true);
        String advanced = """
            "openway": "2", "qfilters": [["person.name", "=", "乙"]], """;
        // The query filter on person name gives one group, and the total row repeats its 1499.00.
        assertEquals(List.of("1499.00", "1499.00"), ReportTestSupport.column(run(advanced), "item_201"));
        String common = JAN_TO_MAR + """
            "commfilter": {"hsas_caltable": [["adminorg.name", "=", "二部"]]}, """;
        // The common filter on admin org name leaves the 二部 group under the total.
        assertEquals(List.of("", "二部"), ReportTestSupport.column(run(common), "adminorg.name"));
    }

    @Test
    void hidesItemColumnsThatAreAllZero() throws Throwable {
        ReportTestSupport.loadData(true);
        String february = """
            "openway": "1", "period": "C", "calperiod": [{"id": 802}], "org": [{"id": 1}],
            "calcurrency": {"id": 1, "amtprecision": 2}, "displayscheme": {"id": 301},
            "isshowtotal": false, "isshowzero": false, "isshownull": true""";
        // Builds its whole filter without run because it turns the total row off; with zeros
        // hidden, item_202, which is all zero in period 802, loses its column.
        String header = ReportTestSupport.run(new SalarySumQueryRpt(), "{" + february + "}").get(0);
        assertTrue(header.contains("[item_201]"));
        assertFalse(header.contains("[item_202]"));
    }
}
