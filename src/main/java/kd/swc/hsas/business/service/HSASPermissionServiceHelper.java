/*
 * Returns id collections for salary-accounting permission checks. Two methods give the admin org
 * ids and employee group ids the current user is permitted, each wrapped in a new HashSet; the
 * third gives the ids of hsas_empgroup records whose enable field is "1".
 */
package kd.swc.hsas.business.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCCommonFilterUtils;

/**
 * 薪资核算权限：行政组织、员工分组
 */
public final class HSASPermissionServiceHelper {

    private HSASPermissionServiceHelper() {
    }

    // 当前用户有权限的行政组织
    public static Set<Long> getAdminOrgSetByPermItem(String entityNumber) {
        // Copying into a new HashSet removes duplicate ids and gives the caller a set it can
        // change freely.
        return new HashSet<>(SWCCommonFilterUtils.getAdminOrgPermIdList());
    }

    // 本应用启用的员工分组
    public static List<Long> getEmpgroupByAppNumber() {
        return new SWCDataServiceHelper("hsas_empgroup").queryColl("id", new QFilter[] {new QFilter("enable", "=", "1")}, null)
            .stream().map(empgroup -> empgroup.getLong("id")).collect(Collectors.toList());
    }

    // 当前用户有权限的员工分组
    public static Set<Long> getEmpgrpSetByPermItem(String entityNumber) {
        return new HashSet<>(SWCPermissionServiceHelper.getEmpGroupPermIdList());
    }
}
