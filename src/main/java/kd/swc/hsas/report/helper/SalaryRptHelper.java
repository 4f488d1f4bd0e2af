/*
 * Supplies localized column titles for salary reports. Each static getter loads one fixed text by
 * its resource id from the swc-hsas-report project and wraps it in a LocaleString. An instance
 * method builds the titles for the organization-level columns.
 */
package kd.swc.hsas.report.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 工资报表栏目名称
 */
public class SalaryRptHelper {

    private static final String PROJECT = "swc-hsas-report";
    /**
     * There are ten ordinal prefixes, and their count sets how many org level columns
     * getAdminOrgColumnMap builds.
     */
    private static final String[] LEVELS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    public static LocaleString getCurrencyLocal() {
        return local("币别", "SalaryRptHelper_0");
    }

    public static LocaleString getDeptNumberLocal() {
        return local("部门编码", "SalaryRptHelper_1");
    }

    public static LocaleString getPeriodLocal() {
        return local("期间", "SalaryRptHelper_2");
    }

    public static LocaleString getPeopleCountLocal() {
        return local("人数", "SalaryRptHelper_3");
    }

    public static LocaleString getPersonNameLocal() {
        return local("姓名", "SalaryRptHelper_4");
    }

    public static LocaleString getPersonNumberLocal() {
        return local("工号", "SalaryRptHelper_5");
    }

    public static LocaleString getFileNumberLocal() {
        return local("档案编号", "SalaryRptHelper_6");
    }

    public static LocaleString getCredentialsNumberLocal() {
        return local("证件号码", "SalaryRptHelper_7");
    }

    public static LocaleString getPayrollGroupLocal() {
        return local("薪资核算组", "SalaryRptHelper_8");
    }

    public static LocaleString getCalTaskNameLocal() {
        return local("核算任务", "SalaryRptHelper_9");
    }

    // 组织层级栏目：org_<层级> -> 该层级栏目名称
    public Map<String, String> getAdminOrgColumnMap() {
        Map<String, String> columnMap = new HashMap<>(LEVELS.length);
        for (int i = 0; i < LEVELS.length; i++) {
            // Keys run from org_1 to org_10. Each value is the level's ordinal followed by the
            // localized suffix, so org_3 maps to LEVELS[2] plus that suffix. The suffix is loaded
            // again on every pass of the loop.
            columnMap.put("org_" + (i + 1), LEVELS[i] + ResManager.loadKDString("级组织", "SalaryRptHelper_10", PROJECT));
        }
        return columnMap;
    }

    private static LocaleString local(String text, String resourceId) {
        return new LocaleString(ResManager.loadKDString(text, resourceId, PROJECT));
    }
}
