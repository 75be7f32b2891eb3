/*
 * General helpers of the planning module. Its system settings are records of mds_sysconfig:
 * the setting's key in number, its value in value.
 */
package kd.mmc.mds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MDSUtils {
    private MDSUtils() {
    }

    /** The module's setting of that key; the default when it is not set. */
    public static String getMdsSysConfig(String key, String defaultValue) {
        DynamicObject setting = QueryServiceHelper.queryOne("mds_sysconfig", "value", new QFilter[] { new QFilter("number", "=", key) });
        return setting == null || isEmpty(setting.getString("value")) ? defaultValue : setting.getString("value");
    }

    /** True for null, empty or blank text. */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
