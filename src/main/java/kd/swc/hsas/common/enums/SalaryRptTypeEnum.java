/*
 * Lists the two salary report types. Each one carries a ReportName that pairs a default title with
 * its resource id, and that title is resolved through ResManager from the swc-hsas-common project
 * each time loadKDString is called.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工资报表类型
 */
public enum SalaryRptTypeEnum {

    SALARYDETAILRPT(new ReportName("人员薪资明细表", "SalaryRptTypeEnum_0")),
    MONTHDEPTSALSUM(new ReportName("月度薪酬数据部门汇总表", "SalaryRptTypeEnum_1"));

    private final ReportName name;

    SalaryRptTypeEnum(ReportName name) {
        this.name = name;
    }

    public ReportName getNmae() {
        return name;
    }

    /** 报表名称（多语言） */
    public static final class ReportName {

        private final String text;
        private final String resourceId;

        ReportName(String text, String resourceId) {
            this.text = text;
            this.resourceId = resourceId;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, resourceId, "swc-hsas-common");
        }
    }
}
