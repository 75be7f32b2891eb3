/*
 * Snapshots of plan data, as the snapshot settings describe them (the version "fcvrnnumId", the
 * plan data form "entityNumber", the snapshot number "billno"): taken now, or by a scheduler job
 * of the task kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask on a plan.
 */
package kd.mmc.mds.common.util;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;

public class FastPhotoUtils {
    private static final String TASK = "kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask";

    private FastPhotoUtils() {
    }

    /**
     * Takes the snapshot now: the version's plan data is added to its history, and a
     * mds_fastphotolog record tells when and whether it succeeded.
     */
    public static void runFastPhotoImediatly(Map<String, Object> settings) {
        Object versionPk = settings.get("fcvrnnumId");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mds_fastphotolog");
        log.set("billno", settings.get("billno"));
        log.set("fcvrnnum", versionPk == null ? null : BusinessDataServiceHelper.loadSingle(versionPk, "mds_vrds"));
        log.set("entitynumber", settings.get("entityNumber"));
        log.set("phototime", new Date());
        log.set("success", versionPk != null && MDSHistoryDataHelper.movePlanData2HisData(versionPk, true));
        SaveServiceHelper.save(new DynamicObject[] { log });
    }

    /** A scheduler job of the snapshot task with the settings as its parameters; its id. */
    public static String createJob(Map<String, Object> settings) {
        JobInfo job = new JobInfo();
        job.setName("fastphoto " + settings.get("billno"));
        job.setTaskClassname(TASK);
        job.getParams().putAll(settings);
        return MDSUtils.scheduler().saveJob(job);
    }

    /**
     * A plan running the job at midnight on the days of week ("0") or of month ("1"), from now
     * until the settings' losedate; its id.
     */
    public static String createPlan(String jobId, Map<String, Object> settings) {
        boolean monthly = "1".equals(settings.get("repeattype"));
        String days = String.valueOf(settings.get(monthly ? "daysofmon" : "daysofweek")).replaceAll("^,+|,+$", "");
        return MDSUtils.savePlan(jobId, monthly ? "0 0 0 " + days + " * ?" : "0 0 0 ? * " + days, (Date) settings.get("losedate"));
    }
}
