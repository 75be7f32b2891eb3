/*
 * Stand-in for the host platform's permission service: a user holds a permission item on a form
 * in an org when a perm_userpermission record grants it.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the item on the form in the org, else 0. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity, String permItem) {
        QFilter granted = new QFilter("user", "=", userId).and(new QFilter("org", "=", orgId))
                .and(new QFilter("entity", "=", entity)).and(new QFilter("permitem", "=", permItem));
        return QueryServiceHelper.exists("perm_userpermission", new QFilter[] { granted }) ? 1 : 0;
    }
}
