/*
 * Checks the employee salary detail report end to end by running it on freshly loaded test data
 * and comparing the tab-separated lines it shows. Each test loads the data first, because the
 * loaded data is shared state and a test may load it with or without superuser rights. The run
 * helper wraps a fixed filter around each test's own keys. Tests cover row kinds, person search,
 * common filters, permissions and hiding of empty item columns.
 */
package kd.swc.hsas.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmployeeSalaryDetailRptTest {

    /**
     * Ends with a comma, so whatever run appends must supply the remaining keys with no leading
     * comma; an amount precision of 2 is why amounts print with two decimals.
     */
    private static final String JAN_TO_MAR = """
        "openway": "1", "period": "B", "startperiod": "2026-01-01", "endperiod": "2026-03-01", "org": [{"id": 1}],
        "calcurrency": {"id": 1, "amtprecision": 2}, "displayscheme": {"id": 302}, "isshowtotal": true, """;

    private static List<String> run(String filter) throws Throwable {
        return ReportTestSupport.run(new EmployeeSalaryDetailRpt(), "{" + JAN_TO_MAR + filter + "}");
    }

    @Test
    void showsRowsPerPersonAndMonthWithSubtotalsAndTotal() throws Throwable {
        ReportTestSupport.loadData(true);
        String all = "\"personfield\": \"\", \"sumtypesign\": \"2\", \"isshowzero\": true, \"isshownull\": true";
        // Sumtypesign 2 gives details and subtotals under a total row first; 3800.00 is 1000 +
        // 2000 + 500 + 300, 甲's subtotal 3000.00 is 1000 + 2000, and the hidden rowtype reads 2
        // for the total, 1 for details and 3 for subtotals.
        assertEquals(List.of(
            "personv.name[personv.name]\tpersonv.empnumber[personv.empnumber]\tsalaryfile.number[salaryfile.number]\t"
                + "belongperiod[belongperiod]\tcaltask.name[caltask.name]\t工资[item_201]\t件数A[item_202]\t件数B[item_203]\t"
                + "备注[item_204]\t试用[item_205]\t日期[item_206]\t币别[currency](hidden)\trowtype[rowtype](hidden)\tid[id](hidden)",
            "总计\t3人次\t\t \t\t3800.00\t1234.56\t1234.57\t\t\t\t1\t2\t",
            "甲\tP1\tFP1\t2026-01\t月薪\t1000.00\t1234.56\t1234.57\t备注1\t是\t2026-01-20\t1\t1\t4001",
            "甲\tP1\tFP1\t2026-02\t月薪\t2000.00\t0.00\t0.00\t\t否\t\t1\t1\t4002",
            "甲 小计\tP1\t\t\t\t3000.00\t1234.56\t1234.57\t\t\t\t1\t3\t",
            "乙\tP2\tFP2\t2026-01\t月薪\t500.00\t0.00\t0.00\t\t否\t\t1\t1\t4003",
            "乙 小计\tP2\t\t\t\t500.00\t0.00\t0.00\t\t\t\t1\t3\t",
            "丙\tP3\tFP3\t2026-02\t月薪\t300.00\t0.00\t0.00\t\t否\t\t1\t1\t4004",
            "丙 小计\tP3\t\t\t\t300.00\t0.00\t0.00\t\t\t\t1\t3\t"),
            run(all));
        // The title message holds the report name followed by caption and value pairs for the
        // start and end periods, as months.
        assertEquals("[\"人员薪资明细表\",[\"薪资开始年月\",\"2026-01\"],[\"薪资结束年月\",\"2026-03\"]]",
            ReportTestSupport.titleMsg(new EmployeeSalaryDetailRpt(), "{" + JAN_TO_MAR + all + "}"));
    }

    @Test
    void sumTypeSignChoosesDetailOrSubtotalRows() throws Throwable {
        ReportTestSupport.loadData(true);
        String details = "\"personfield\": \"\", \"sumtypesign\": \"1\", \"isshowzero\": true, \"isshownull\": true";
        // Sumtypesign 1 keeps the total row (rowtype 2) and the four detail rows but drops every
        // subtotal.
        assertEquals(List.of("2", "1", "1", "1", "1"), ReportTestSupport.column(run(details), "rowtype"));
        String subtotals = "\"personfield\": \"\", \"sumtypesign\": \"0\", \"isshowzero\": true, \"isshownull\": true";
        // Sumtypesign 0 keeps only the total and one subtotal per person.
        assertEquals(List.of("总计", "甲 小计", "乙 小计", "丙 小计"), ReportTestSupport.column(run(subtotals), "personv.name"));
    }

    @Test
    void personSearchKeepsMatchesAndNoMatchGivesAnEmptyReport() throws Throwable {
        ReportTestSupport.loadData(true);
        // The search text splits on semicolons and a row is kept when any term matches: P9 matches
        // nobody, 乙 matches one person.
        String search = "\"personfield\": \"P9;乙\", \"sumtypesign\": \"2\", \"isshowzero\": true, \"isshownull\": true";
        assertEquals(List.of("总计", "乙", "乙 小计"), ReportTestSupport.column(run(search), "personv.name"));
        String noMatch = "\"personfield\": \"nobody\", \"sumtypesign\": \"2\", \"isshowzero\": true, \"isshownull\": true";
        // With no matching row, even the total row is left out and only the header line remains.
        assertEquals(1, run(noMatch).size());
    }

    @Test
    void commonFilterOnAnEmptyDateOrAnAdminOrgKeepsTheMatchingRows() throws Throwable {
        ReportTestSupport.loadData(true);
        String noQuitDate = """
            "personfield": "", "sumtypesign": "1", "isshowzero": true, "isshownull": true, "commfilter": {"hsas_caltable": [
            ["actualquitdate", ">=", "1800-01-01"], ["actualquitdate", "<", "1800-01-02"]]}""";
        // Only record 4004 fails this date range; the first, empty id belongs to the total row.
        assertEquals(List.of("", "4001", "4002", "4003"), ReportTestSupport.column(run(noQuitDate), "id"));
        String adminOrgBesideTaskAdminOrgColumn = """
            "personfield": "", "sumtypesign": "1", "isshowzero": true, "isshownull": true, "displayscheme": {"id": 303},
            "commfilter": {"hsas_caltable": [["adminorg.name", "=", "一部"]]}""";
        // The admin org name filter keeps only record 4004, under the other display scheme.
        assertEquals(List.of("", "4004"), ReportTestSupport.column(run(adminOrgBesideTaskAdminOrgColumn), "id"));
    }

    @Test
    void userWhoIsNotSuperuserSeesOnlyPermittedAdminOrgsAndEmployeeGroups() throws Throwable {
        ReportTestSupport.loadData(false);
        String all = "\"personfield\": \"\", \"sumtypesign\": \"1\", \"isshowzero\": true, \"isshownull\": true";
        // Without superuser rights only 甲's two records stay in the rows.
        assertEquals(List.of("总计", "甲", "甲"), ReportTestSupport.column(run(all), "personv.name"));
    }

    @Test
    void hidesItemColumnsThatAreAllZeroOrAllEmpty() throws Throwable {
        ReportTestSupport.loadData(true);
        // Shown for person 乙 alone, with zero and empty columns hidden, the header keeps item_201
        // (500.00) and item_205 (否), drops item_202 and item_203 (all zero) and drops item_204 and
        // item_206 (all empty).
        String header = run("\"personfield\": \"乙\", \"sumtypesign\": \"2\", \"isshowzero\": false, \"isshownull\": false").get(0);
        assertTrue(header.contains("[item_201]") && header.contains("[item_205]"));
        assertFalse(header.contains("[item_202]") || header.contains("[item_203]"));
        assertFalse(header.contains("[item_204]") || header.contains("[item_206]"));
    }
}
