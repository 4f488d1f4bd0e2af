/*
 * Checks the monthly department salary summary, which rolls amounts up an org tree in up to three
 * level columns and gives each department its own subtotal row. The run helper puts the fixed form
 * keys first and each test's keys after them. The lastlevel, isshowlower and isshownull flags
 * steer how deep the rows go, whether lower departments roll up, and whether empty items stay. The
 * tests also check permissions and the title.
 */
package kd.swc.hsas.report.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class MonthDeptSalarySumQueryRptTest {

    /**
     * Ends with a comma so period and flag keys can follow it; the period constant also ends with
     * a comma because more keys always come after it.
     */
    private static final String FORM = """
        "org": {"id": 1, "name": "公司"}, "adminorg": {"id": 100}, "calcurrency": {"id": 1, "amtprecision": 2},
        "sumtypesign": "2", """;
    private static final String JAN_TO_MAR = "\"startperiod\": \"2026-01-01\", \"endperiod\": \"2026-03-01\", ";

    private static List<String> run(String filter) throws Throwable {
        return ReportTestSupport.run(new MonthDeptSalarySumQueryRpt(), "{" + FORM + filter + "}");
    }

    @Test
    void rollsLowerDepartmentsUpIntoTheOrgTree() throws Throwable {
        ReportTestSupport.loadData(true);
        // With lower departments rolled up, 总部 in the first month is 1000 (一部) + 500 (二部) =
        // 1500.00, and in the second it is 2300.00, so its subtotal is 3800.00. 一部's second month
        // is 2300.00, of which 2000.00 comes from 一组. Subtotal rows show 0 people.
        assertEquals(List.of(
            "一级组织[org_1]\t二级组织[org_2]\t三级组织[org_3]\t币别[currency](hidden)\t部门编码[number]\t期间[belongperiod]\t"
                + "人数[personnum]\t工资[A201]\t件数A[A202]\t件数B[A203]",
            "总部\t\t\t1\tA\t2026-01\t2\t1500.00\t1234.56\t1234.57",
            "总部\t\t\t1\tA\t2026-02\t2\t2300.00\t0.00\t0.00",
            "总部 小计\t\t\t1\t \t\t0\t3800.00\t1234.56\t1234.57",
            "总部\t一部\t\t1\tA01\t2026-01\t1\t1000.00\t1234.56\t1234.57",
            "总部\t一部\t\t1\tA01\t2026-02\t2\t2300.00\t0.00\t0.00",
            "一部 小计\t\t\t1\t \t\t0\t3300.00\t1234.56\t1234.57",
            "总部\t一部\t一组\t1\tA01001\t2026-01\t1\t1000.00\t1234.56\t1234.57",
            "总部\t一部\t一组\t1\tA01001\t2026-02\t1\t2000.00\t0.00\t0.00",
            "一组 小计\t\t\t1\t \t\t0\t3000.00\t1234.56\t1234.57",
            "总部\t二部\t\t1\tA02\t2026-01\t1\t500.00\t0.00\t0.00",
            "二部 小计\t\t\t1\t \t\t0\t500.00\t0.00\t0.00"),
            run(JAN_TO_MAR + "\"lastlevel\": 3, \"isshowlower\": true, \"isshownull\": true"));
    }

    @Test
    void withoutLowerEachDepartmentHasItsOwnFiguresDownToTheLastLevel() throws Throwable {
        ReportTestSupport.loadData(true);
        List<String> lines = run(JAN_TO_MAR + "\"lastlevel\": 2, \"isshowlower\": false, \"isshownull\": true");
        // Without roll-up each department keeps only its own records: 总部 has none, so its cells
        // stay empty, while 一部 has 300.00 and 二部 has 500.00.
        assertEquals(List.of("总部", "总部 小计", "总部", "一部 小计", "总部", "二部 小计"), ReportTestSupport.column(lines, "org_1"));
        assertEquals(List.of("", "", "300.00", "300.00", "500.00", "500.00"), ReportTestSupport.column(lines, "A201"));
    }

    @Test
    void leavesOutEmptyItemsAndGivesAnEmptyReportWithoutRows() throws Throwable {
        ReportTestSupport.loadData(true);
        String february = "\"startperiod\": \"2026-02-01\", \"endperiod\": \"2026-02-01\", \"lastlevel\": 3, \"isshowlower\": true, ";
        List<String> lines = run(february + "\"isshownull\": false");
        // In the single month, item A201 runs 2300, 2300, 2000 down the levels and is empty for
        // 二部, which had nothing then; A202 is all zero that month and its column goes.
        assertEquals(List.of("2300.00", "2300.00", "2300.00", "2300.00", "2000.00", "2000.00", "", ""), ReportTestSupport.column(lines, "A201"));
        assertFalse(lines.get(0).contains("[A202]"));
        String empty = "\"startperiod\": \"2025-01-01\", \"endperiod\": \"2025-03-01\", \"lastlevel\": 3, \"isshowlower\": true, ";
        // A range with no records yields only the header line, the same header as the single-month
        // run that keeps empty items.
        assertEquals(List.of(run(february + "\"isshownull\": true").get(0)), run(empty + "\"isshownull\": true"));
    }

    @Test
    void userWhoIsNotSuperuserSeesOnlyPermittedDepartmentsAndTheTitleNamesTheFilter() throws Throwable {
        ReportTestSupport.loadData(false);
        List<String> lines = run(JAN_TO_MAR + "\"lastlevel\": 3, \"isshowlower\": false, \"isshownull\": true");
        // Without superuser rights and without roll-up, only 一组's rows carry amounts: 1000.00 +
        // 2000.00 = 3000.00.
        assertEquals(List.of("", "", "", "", "1000.00", "2000.00", "3000.00", "", ""), ReportTestSupport.column(lines, "A201"));
        assertEquals("[\"月度薪酬数据部门汇总表\",[\"制表组织\",\"公司\"],[\"开始期间\",\"2026-01\"],[\"结束期间\",\"2026-03\"]]",
            ReportTestSupport.titleMsg(new MonthDeptSalarySumQueryRpt(),
                "{" + FORM + JAN_TO_MAR + "\"lastlevel\": 3, \"isshowlower\": false, \"isshownull\": true}"));
    }
}
