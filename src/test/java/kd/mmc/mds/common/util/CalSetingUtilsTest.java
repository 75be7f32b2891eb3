/*
 * Tests of CalSetingUtils.saveAndRun on plan data record 31. The settings dialog's result is
 * stored on the record. The record is then either split at once, or given a scheduler job and plan
 * whose cron the settings choose. A Runner seeds records and drives the dialog, and the schedule
 * manager of Session.get() shows what was planned.
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CalSetingUtilsTest {
    private final Runner r = new Runner();

    /**
     * Loads record 31 afresh on each call, so it holds whatever the Runner seeded last.
     */
    private static void saveAndRun(Map<String, Object> settings) {
        CalSetingUtils.saveAndRun(BusinessDataServiceHelper.loadSingle(31L, "mds_mdsplandata"), settings);
    }

    /** Record 31's dialog: the commands, OK, saveAndRun; the stored plan data. */
    private String dialog(String... commands) {
        r.run("open mds_splitarchivesch id=31 number=mds_mdsplandata");
        FormView dialog = r.top();
        Stream.of(commands).forEach(r::run);
        r.run("click btnok");
        saveAndRun((Map<String, Object>) dialog.getReturnData());
        // Double quotes become single quotes so the assertions can write JSON fragments inside
        // Java strings without escapes.
        return r.run("dump mds_mdsplandata").replace('"', '\'');
    }

    @Test
    void savesAndSchedulesOrSplitsNow() {
        r.run("data mds_vrds {'id': 12}");
        r.run("data mds_splitcorl {'id': 21, 'tgtvrnnum': 11, 'entryentity': [{'srcvrnnum': 12, 'propt': 40}]}");
        r.run("data mds_mdsplandata {'id': 31, 'fcvrnnum': 11, 'billstatus': 'C', 'entryentity': [{'material': 501, 'qty1': 10}],"
                + " 'dateentity': [{'fieldkey': 'qty1', 'targetdate': '2030-01-01'}]}");
        // predtime 30600 seconds is 08:30:00, and day1 and day3 are Monday and Wednesday, which
        // gives the cron 0 30 8 ? * MON,WED checked below.
        String stored = dialog("set splittarget 12", "set runningtype 1", "set predtime 30600", "set repeat true", "set repeattype 0",
                "set day1 true", "set day3 true");
        // Until the job runs, qty1 keeps 10; a value of 4 would mean the split had already
        // happened.
        assertTrue(stored.contains("'daysofweek':'1,3'") && stored.contains("'splittarget':'12'") && !stored.contains("'qty1':'4'"), stored);
        JobInfo job = Session.get().getScheduleManager().getJobs().values().iterator().next();
        PlanInfo plan = Session.get().getScheduleManager().getPlans().values().iterator().next();
        assertEquals(List.of("kd.mmc.mds.formplugin.PlanDataSplitCalcTask", Map.of("fcvrnnum", 11L, "splittarget", 12L, "operationKey", "0",
                "id", 31L, "number", "mds_mdsplandata"), job.getId(), "0 30 8 ? * MON,WED", true),
                List.of(job.getTaskClassname(), job.getParams(), plan.getJobId(), plan.getCronExpression(), plan.isEnable()));
        r.run("runjob " + job.getId());
        // The job applies the split control's propt 40 to qty1 10, giving 4.
        assertTrue(r.run("dump mds_mdsplandata").contains("\"material\":\"501\",\"qty1\":\"4\""));
        r.run("data mds_splitcorl {'id': 21, 'tgtvrnnum': 11, 'entryentity': [{'srcvrnnum': 12, 'propt': 50}]}");
        // With no commands the dialog's result splits right away, without a job run, and the new
        // propt 50 gives qty1 5.
        assertTrue(dialog().contains("'material':'501','qty1':'5'"));
    }

    @Test
    void plansOnceMonthlyOrByCron() {
        r.run("data mds_mdsplandata {'id': 31}");
        // predtime 3661 is 01:01:01, so the one-off cron starts 1 1 1 and then fixes a day, a
        // month and a four-digit year.
        saveAndRun(Map.of("runningtype", "1", "predtime", 3661));
        // A monthly plan with no predtime fires at midnight on the listed days: 0 0 0 5,20 * ?.
        saveAndRun(Map.of("runningtype", "1", "repeat", true, "repeattype", "1", "daysofmon", List.of("5", "20")));
        // repeattype 2 stores the given cron unchanged.
        saveAndRun(Map.of("runningtype", "1", "repeat", true, "repeattype", "2", "plan", "0 0 1 * * ?"));
        List<String> crons = Session.get().getScheduleManager().getPlans().values().stream().map(PlanInfo::getCronExpression).toList();
        assertTrue(crons.get(0).matches("1 1 1 \\d+ \\d+ \\? \\d{4}"), crons.get(0));
        assertEquals(List.of("0 0 0 5,20 * ?", "0 0 1 * * ?"), crons.subList(1, 3));
    }
}
