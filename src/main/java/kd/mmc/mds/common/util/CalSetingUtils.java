/*
 * The split settings of a plan data record: whether it can be split (it exists, has a version
 * and is audited), the split schedule dialog (mds_splitarchivesch) for it, and storing the
 * dialog's settings on it, then splitting at once (runningtype "0") or through a scheduler job
 * running PlanDataSplitCalcTask on a plan made from the settings: at predtime (seconds of the
 * day) once, on the week days (day1 Monday .. day7 Sunday) or month days, or by the cron plan,
 * from now until losedate. The split type (spilttype) is the split's operationKey.
 */
package kd.mmc.mds.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plancalc.PlanDataSplitCalc;

public final class CalSetingUtils {
    private static final String TASK = "kd.mmc.mds.formplugin.PlanDataSplitCalcTask";
    private static final String[] SETTINGS = { "runningtype", "spilttype", "losedate", "repeattype", "predtime", "repeat", "plan",
            "daysofweek", "daysofmon" };
    private static final String[] WEEK = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

    private CalSetingUtils() {
    }

    /** "" when the record can be split, else why not. */
    public static String checkData(DynamicObject record) {
        if (record == null) {
            return ResManager.loadKDString("计划数据不存在。", "CalSetingUtils_0", "mmc-mds-common");
        }
        if (record.getDynamicObject("fcvrnnum") == null) {
            return ResManager.loadKDString("计划数据的版本为空，不能分解。", "CalSetingUtils_1", "mmc-mds-common");
        }
        if (!"C".equals(record.getString("billstatus"))) {
            return ResManager.loadKDString("计划数据未审核，不能分解。", "CalSetingUtils_2", "mmc-mds-common");
        }
        return "";
    }

    /** The split schedule dialog for the model's record (custom params id and number). */
    public static FormShowParameter getShowParamater(IDataModel model) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mds_splitarchivesch");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("id", model.getDataEntity().getPkValue());
        p.setCustomParam("number", model.getDataEntityType().getName());
        return p;
    }

    /** Stores the dialog's settings on the record and splits now or schedules the split. */
    public static void saveAndRun(DynamicObject record, Map<String, Object> settings) {
        for (String key : SETTINGS) {
            Object v = settings.get(key);
            record.set(key, v instanceof List ? String.join(",", (List<String>) v) : v);
        }
        record.set("splittarget", BusinessDataServiceHelper.loadSingle(settings.get("splittarget"), "mds_vrds"));
        SaveServiceHelper.save(new DynamicObject[] { record });
        if ("0".equals(record.getString("runningtype"))) {
            new PlanDataSplitCalc().doSplit(record.getLong("fcvrnnum"), record.getLong("splittarget"), record.getString("spilttype"));
            return;
        }
        JobInfo job = new JobInfo();
        job.setName("mds_plandatasplit " + record.getPkValue());
        job.setTaskClassname(TASK);
        job.getParams().put("fcvrnnum", record.getLong("fcvrnnum"));
        job.getParams().put("splittarget", record.getLong("splittarget"));
        job.getParams().put("operationKey", record.getString("spilttype"));
        job.getParams().put("id", record.getPkValue());
        job.getParams().put("number", record.getDataEntityType().getName());
        ScheduleManager manager = MDSUtils.scheduler();
        manager.enableSchedule(MDSUtils.savePlan(manager.saveJob(job), cron(record), record.getDate("losedate")));
    }

    /** The cron expression of the record's schedule. */
    private static String cron(DynamicObject record) {
        int seconds = Math.max(0, record.getInt("predtime"));
        String time = CalcuColumns.time(seconds);
        if (!record.getBoolean("repeat")) {
            return CalcuColumns.once(seconds);
        }
        switch (String.valueOf(record.getString("repeattype"))) {
            case "0":
                return time + " ? * " + Arrays.stream(record.getString("daysofweek").split(","))
                        .map(d -> WEEK[Integer.parseInt(d) - 1]).collect(Collectors.joining(","));
            case "1":
                return time + " " + record.getString("daysofmon") + " * ?";
            default:
                return record.getString("plan");
        }
    }
}
