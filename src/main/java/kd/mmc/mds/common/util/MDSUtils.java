/*
 * General helpers of the planning module. Its system settings are records of mds_sysconfig:
 * the setting's key in number, its value in value.
 */
package kd.mmc.mds.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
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
        return StringUtils.isBlank(text);
    }

    /** The host's scheduler. */
    public static ScheduleManager scheduler() {
        return (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
    }

    /** Saves a plan running the job by the cron from now until end; its id. */
    public static String savePlan(String jobId, String cron, Date end) {
        PlanInfo plan = new PlanInfo();
        plan.setJobId(jobId);
        plan.setCronExpression(cron);
        plan.setStartTime(new Date());
        plan.setEndTime(end);
        return scheduler().savePlan(plan);
    }
}
