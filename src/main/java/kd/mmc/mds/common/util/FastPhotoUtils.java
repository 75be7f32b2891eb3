/*
 * Snapshots of plan data, as the snapshot settings describe them, run through the scheduler by
 * the task kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask (the task and the snapshot it
 * takes belong to the plan data list issue; this is only the dispatch).
 */
package kd.mmc.mds.common.util;

import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;

public class FastPhotoUtils {
    private static final String TASK = "kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask";

    private FastPhotoUtils() {
    }

    private static ScheduleManager scheduler() {
        return (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
    }

    /** Takes the snapshot now: its job runs at once. */
    public static void runFastPhotoImediatly(Map<String, Object> settings) {
        scheduler().runJob(createJob(settings));
    }

    /** A scheduler job of the snapshot task with the settings as its parameters; its id. */
    public static String createJob(Map<String, Object> settings) {
        JobInfo job = new JobInfo();
        job.setName("fastphoto " + settings.get("number"));
        job.setTaskClassname(TASK);
        job.getParams().putAll(settings);
        return scheduler().saveJob(job);
    }

    /** A plan running the job at midnight on the days of week ("0") or of month ("1"); its id. */
    public static String createPlan(String jobId, Map<String, Object> settings) {
        PlanInfo plan = new PlanInfo();
        plan.setJobId(jobId);
        boolean monthly = "1".equals(settings.get("repeattype"));
        String days = String.valueOf(settings.get(monthly ? "daysofmon" : "daysofweek")).replaceAll("^,+|,+$", "");
        plan.setCronExpression(monthly ? "0 0 0 " + days + " * ?" : "0 0 0 ? * " + days);
        return scheduler().savePlan(plan);
    }
}
