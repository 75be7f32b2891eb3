/*
 * The plan calculations' states, locks and schedule: the task type of a calculating bill, the
 * calc and bill status a run leaves on its scheme, the release of a bill's lock, and the schedule
 * settings dialog (mds_calsetting): it opens with the bill's schedule, its choice is stored on the
 * bill (days as "1,3"; week days 1 Monday to 7 Sunday), and the saved bill's schedule becomes a
 * scheduler job and plan that run the calculation on a new scheme (mds_planexec).
 */
package kd.mmc.mds.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalcuColumns {
    private static final String SETTING = "mds_calsetting";
    private static final String[] SCHEDULE = { "runningtype", "predtime", "losedate", "repeattype", "repeat", "daysofweek", "daysofmon" };

    protected CalcuColumns() {
    }

    /** Releases the lock held on the record for the operation; none held is fine. */
    public static void releaseLock(String entityNumber, String operationKey, String pk) {
        MutexHelper.release(entityNumber, pk, operationKey);
    }

    /** Compares the days of the two dates: negative, 0 or positive as a's day is before, on or after b's. */
    public static int compare(Date a, Date b) {
        return DateUtil.day(a).compareTo(DateUtil.day(b));
    }

    /** The dialog's parameters: the bill (id, entity number) and its schedule. */
    public static Map<String, Object> getSetParams(DynamicObject bill, String entityNumber) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", bill.getPkValue());
        params.put("number", entityNumber);
        for (String field : SCHEDULE) {
            params.put(field, bill.get(field));
        }
        return params;
    }

    /** Opens the schedule settings dialog; its closing calls back the plugin. */
    public static void showForm(AbstractFormPlugin plugin, IFormView view, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(SETTING);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(plugin, SETTING));
        view.showForm(p);
    }

    /** True when the chosen schedule repeats by week days (repeattype "0"). */
    public static boolean isWeek(Map<String, Object> settings) {
        return "0".equals(String.valueOf(settings.get("repeattype")));
    }

    /** The chosen days of the key ("daysofweek", "daysofmon") as stored: "1,3"; null for none. */
    public static String createExp(String key, Map<String, Object> settings) {
        Collection<?> days = (Collection<?>) settings.get(key);
        return days == null || days.isEmpty() ? null : days.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** Saves the bill through its view, as a person's save does. */
    public static void saveBill(IFormView view) {
        view.invokeOperation("save");
    }

    /**
     * After the settings were saved ("save", or "rn" to run at once too): a new scheme of the
     * bill, and a job running the calculation on it, planned by the bill's schedule until its
     * lose date.
     */
    public static void exec(String op, DynamicObject bill, IFormView view, int calctype) {
        if (!"save".equals(op) && !"rn".equals(op)) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("mds_planexec");
        scheme.set("rplancal", bill);
        scheme.set("status", Billstatus.PLAN.getCode());
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        JobInfo job = new JobInfo();
        job.setName(bill.getString("billno"));
        job.setTaskClassname("kd.mmc.mds.formplugin.basedata.task.BaseCalcRunningTask");
        job.getParams().put("billno", bill.getPkValue());
        job.getParams().put("tasktype", calctype);
        job.getParams().put("schemeid", scheme.getPkValue());
        job.getParams().put("repeat", bill.getBoolean("repeat"));
        ScheduleManager manager = MDSUtils.scheduler();
        String jobId = manager.saveJob(job);
        String cron = cron(bill);
        if (cron != null) {
            manager.enableSchedule(MDSUtils.savePlan(jobId, cron, bill.getDate("losedate")));
        }
        if ("rn".equals(op)) {
            manager.runJob(jobId);
        }
        view.showSuccessNotification(ResManager.loadKDString("计算设置已保存。", "CalcuColumns_0", "mmc-mds-common"));
    }

    /** Quartz cron of one run at the time (seconds of the day): today, or tomorrow when that time has passed. */
    static String once(int seconds) {
        LocalDateTime at = LocalDate.now().atStartOfDay().plusSeconds(seconds);
        at = at.isAfter(LocalDateTime.now()) ? at : at.plusDays(1);
        return time(seconds) + " " + at.getDayOfMonth() + " " + at.getMonthValue() + " ? " + at.getYear();
    }

    /** The cron's seconds, minutes and hours of the time (seconds of the day). */
    static String time(int seconds) {
        return seconds % 60 + " " + seconds / 60 % 60 + " " + seconds / 3600;
    }

    /** Quartz cron: at the booked time (predtime, seconds of the day; else now), on the chosen days, or once; null when nothing is booked or repeated. */
    private static String cron(DynamicObject bill) {
        boolean booked = "1".equals(bill.getString("runningtype")) && bill.getInt("predtime") > 0;
        int secs = booked ? bill.getInt("predtime") : LocalTime.now().toSecondOfDay();
        String time = time(secs);
        if (!bill.getBoolean("repeat")) {
            return booked ? once(secs) : null;
        }
        String week = bill.getString("daysofweek");
        if (MDSUtils.isEmpty(week)) {
            return time + " " + bill.getString("daysofmon") + " * ?";
        }
        return time + " ? * " + Arrays.stream(week.split(",")).map(d -> String.valueOf(Integer.parseInt(d.trim()) % 7 + 1)).collect(Collectors.joining(","));
    }

    /** The calculation a task runs: the demand plan's (mds_rplancal). */
    public enum Caltype {
        XQJH_CAL
    }

    /** How the scheme's last calculation ended, or its stop request. */
    public enum CalcStatus {
        FINISH("C"), ERROR("D"), STOP("E");

        private final String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The scheme's status: planned (it runs again) or closed. */
    public enum Billstatus {
        PLAN("A"), CLOSE("C");

        private final String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
