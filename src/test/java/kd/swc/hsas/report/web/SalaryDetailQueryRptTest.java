/*
 * Checks the salary detail query report: amount items per person and month, a subtotal per person
 * and a total row first. Each test loads the data before running, and the run helper prefixes a
 * fixed period, currency and org filter. The tests cover admin org choice, the common filter,
 * permissions, subtotal-only output and person search.
 */
package kd.swc.hsas.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SalaryDetailQueryRptTest {

    private static final String JAN_TO_MAR = """
        "startperiod": "2026-01-01", "endperiod": "2026-03-01", "calcurrency": {"id": 1, "amtprecision": 2},
        "org": [{"id": 1}], "isshowtotal": true, """;

    private static List<String> run(String filter) throws Throwable {
        return ReportTestSupport.run(new SalaryDetailQueryRpt(), "{" + JAN_TO_MAR + filter + "}");
    }

    @Test
    void showsAmountItemsPerPersonAndMonthWithSubtotalsAndTotal() throws Throwable {
        ReportTestSupport.loadData(true);
        // The total 3900.00 is 1100 + 2000 + 500 + 300, and 3人次 counts three people; each subtotal
        // row shows the whole start-to-end range in its period column and leaves the task name
        // empty.
        assertEquals(List.of(
            "姓名[personname]\t工号[personnum]\t档案编号[salaryfilenumber]\t证件号码[credentialsnumber]\t薪资核算组[payrollgroups]\t"
                + "币别[currency](hidden)\t期间[belongperiod]\t核算任务[caltaskname](hidden)\t工资[A201]",
            "总计\t3人次\t\t\t\t1\t \t\t3900.00",
            "甲\tP1\tFP1\tIDP1\t薪资组\t1\t2026-01\t月薪\t1100.00",
            "甲\tP1\tFP1\tIDP1\t薪资组\t1\t2026-02\t月薪\t2000.00",
            "甲 小计\tP1\t\t \t\t1\t2026-01~2026-03\t\t3100.00",
            "乙\tP2\tFP2\tIDP2\t薪资组\t1\t2026-01\t月薪\t500.00",
            "乙 小计\tP2\t\t \t\t1\t2026-01~2026-03\t\t500.00",
            "丙\tP3\tFP3\tIDP3\t薪资组\t1\t2026-02\t月薪\t300.00",
            "丙 小计\tP3\t\t \t\t1\t2026-01~2026-03\t\t300.00"),
            run("\"personfield\": \"\", \"sumtypesign\": \"2\""));
    }

    @Test
    void adminOrgsAndCommonFilterNarrowTheRows() throws Throwable {
        ReportTestSupport.loadData(true);
        String common = "\"personfield\": \"\", \"sumtypesign\": \"1\", "
            + "\"commfilter\": {\"hsas_caltable\": [[\"adminorg.name\", \"=\", \"一部\"]]}";
        assertEquals(List.of("总计", "丙"), ReportTestSupport.column(run(common), "personname"));
        String chosen = "\"muladminorg\": [{\"id\": 103}], \"personfield\": \"\", \"sumtypesign\": \"1\"";
        assertEquals(List.of("总计", "乙"), ReportTestSupport.column(run(chosen), "personname"));
        // Reloading mid-test replaces the data without superuser rights; after that, 甲's two rows
        // and 乙's row remain.
        ReportTestSupport.loadData(false);
        String permitted = "\"personfield\": \"\", \"sumtypesign\": \"1\"";
        assertEquals(List.of("总计", "甲", "甲", "乙"), ReportTestSupport.column(run(permitted), "personname"));
    }

    @Test
    void subtotalsOnlyAndPersonSearch() throws Throwable {
        ReportTestSupport.loadData(true);
        // Sumtypesign 0 leaves the total and the per-person subtotals; a search on P2 narrows this
        // to 乙's subtotal.
        assertEquals(List.of("总计", "甲 小计", "乙 小计", "丙 小计"),
            ReportTestSupport.column(run("\"sumtypesign\": \"0\""), "personname"));
        assertEquals(List.of("总计", "乙 小计"),
            ReportTestSupport.column(run("\"personfield\": \"P2\", \"sumtypesign\": \"0\""), "personname"));
        // A search matching nobody gives the header line alone.
        assertEquals(1, run("\"personfield\": \"nobody\", \"sumtypesign\": \"2\"").size());
    }
}
