// Stand-in for the SWC base platform (kd.swc.hsbp): the signed-in user's permissions, read from the data
// file's "user" object (a plain stand-in for the sign-in and permission services).
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.orm.query.StandInDatabase;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    public static Boolean isSuperUser() {
        return StandInDatabase.user().getBoolean("superuser");
    }

    /** The ids of the employee groups the user is permitted. */
    @SuppressWarnings("unchecked")
    public static List<Long> getEmpGroupPermIdList() {
        Object ids = StandInDatabase.user().get("empgroups");
        return ids == null ? List.of() : (List<Long>) ids;
    }
}
