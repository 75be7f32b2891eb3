/*
 * The week roll of a scheme (mds_weekroll). For each version in the scheme's entryentityg rows,
 * the plan data bills of that version (mds_plandata, whose dateentity rows name the qty column
 * of each period date) are rolled forward: while the earliest date's period has wholly passed,
 * that column takes the period after the latest date and its quantities are cleared. The run
 * drives the stored fields the scheme form polls: execstatus (E while running, D when done),
 * calculatepro, accstatus ("1" every version rolled, "0" one failed), one logentry row per
 * version, stime, etime and summin. rexec starts the log anew; exec adds to it. The scheduler
 * job made from the settings runs the roll through WeekrollTask.
 */
package kd.mmc.mds.common.weekroll;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.MDSUtils;

public final class WeekrollExecUtil {
    private WeekrollExecUtil() {
    }

    public static void exec(Long billid, boolean rexec) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "mds_weekroll");
        DynamicObjectCollection log = bill.getDynamicObjectCollection("logentry");
        if (rexec) {
            log.clear();
        }
        Date start = new Date();
        bill.set("execstatus", "E");
        bill.set("accstatus", "1");
        bill.set("calculatepro", BigDecimal.ZERO);
        bill.set("stime", start);
        bill.set("etime", null);
        bill.set("summin", null);
        save(bill);
        List<DynamicObject> versions = bill.getDynamicObjectCollection("entryentityg").stream()
                .map(r -> r.getDynamicObject("verid")).filter(Objects::nonNull).toList();
        for (int i = 0; i < versions.size(); i++) {
            DynamicObject row = log.addNew();
            row.set("logverid", versions.get(i));
            try {
                row.set("loginfo", ResManager.loadKDString("已滚动%s期。", "WeekrollExecUtil_0", "mmc-mds-common", roll(versions.get(i))));
            } catch (RuntimeException e) {
                row.set("loginfo", e.getMessage());
                bill.set("accstatus", "0");
            }
            row.set("logtime", new Date());
            bill.set("calculatepro", BigDecimal.valueOf((i + 1) * 100L / versions.size()));
            save(bill);
        }
        Date end = new Date();
        bill.set("calculatepro", BigDecimal.valueOf(100));
        bill.set("execstatus", "D");
        bill.set("etime", end);
        bill.set("summin", BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(60000), 2, RoundingMode.HALF_UP));
        save(bill);
    }

    /** Rolls the version's plan data bills up to today; returns the number of columns rolled. */
    private static int roll(DynamicObject version) {
        int field;
        int amount;
        switch (String.valueOf(version.getString("cytype"))) {
            case "0":
                field = Calendar.DATE;
                amount = 1;
                break;
            case "1":
                field = Calendar.DATE;
                amount = 7;
                break;
            case "3":
                field = Calendar.MONTH;
                amount = 1;
                break;
            default:
                throw new IllegalArgumentException(ResManager.loadKDString("版本的周期类型不能滚动。", "WeekrollExecUtil_1", "mmc-mds-common"));
        }
        Date today = new Date();
        int rolled = 0;
        for (DynamicObject plan : BusinessDataServiceHelper.load("mds_plandata", "id,entryentity,dateentity",
                new QFilter[] { new QFilter("fcvrnnum", "=", version.getPkValue()) })) {
            List<DynamicObject> dates = new ArrayList<>(plan.getDynamicObjectCollection("dateentity"));
            dates.sort(Comparator.comparing(d -> d.getDate("targetdate")));
            while (!dates.isEmpty() && !next(dates.get(0).getDate("targetdate"), field, amount).after(today)) {
                DynamicObject first = dates.remove(0);
                first.set("targetdate", next(dates.isEmpty() ? first.getDate("targetdate") : dates.get(dates.size() - 1).getDate("targetdate"), field, amount));
                for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
                    row.set(first.getString("fieldkey"), BigDecimal.ZERO);
                }
                dates.add(first);
                rolled++;
            }
            save(plan);
        }
        return rolled;
    }

    private static Date next(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    /** A scheduler job whose task runs the scheme's week roll; returns its id. */
    public static String createJob(Long billid, JSONObject setval) {
        JobInfo job = new JobInfo();
        job.setName("mds_weekroll " + billid);
        job.setTaskClassname(WeekrollTask.class.getName());
        job.getParams().put("billid", billid);
        return MDSUtils.scheduler().saveJob(job);
    }

    /** A plan on the job from the settings: cron "plan", from now until "losedate"; returns its id. */
    public static String createPlan(String jobId, JSONObject setval) {
        return MDSUtils.savePlan(jobId, setval.getString("plan"), setval.getDate("losedate"));
    }
}
