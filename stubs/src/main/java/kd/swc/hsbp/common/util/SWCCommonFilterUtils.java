// Stand-in for the SWC base platform (kd.swc.hsbp): common filter utilities over the signed-in user.
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.orm.query.StandInDatabase;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class SWCCommonFilterUtils {

    private SWCCommonFilterUtils() {
    }

    /** The ids of the admin orgs the user is permitted; null for a superuser (no limit). */
    @SuppressWarnings("unchecked")
    public static List<Long> getAdminOrgPermIdList() {
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return null;
        }
        Object ids = StandInDatabase.user().get("adminorgs");
        return ids == null ? List.of() : (List<Long>) ids;
    }
}
