/*
 * Tests the week-roll scheme edit form: the demand-version entry rows, the run-settings dialog,
 * running and stopping a scheme, and the tick that copies a running scheme's stored progress onto
 * the open form. The scheme helper seeds one version, one plan data record tied to it and scheme
 * 21 in the given status. A test then opens scheme 21 and drives operations through the runner,
 * and bill reloads the stored scheme so assertions check what was saved. The tip helper reads
 * messages from the top form, so an opened dialog or log form changes which view it inspects.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class WeekrollPluginTest {
    private final Runner r = new Runner();

    private void scheme(String status) {
        r.run("data mds_vrds {\"id\": 11, \"vertype\": \"1\", \"cytype\": \"1\"}");
        // Column qty1 is dated a week back and qty2 today, both computed from the current date on
        // each run. execRollsAndStopStops expects the exec to zero qty1 and does not check qty2.
        r.run("data mds_plandata {\"id\": 31, \"fcvrnnum\": 11, \"entryentity\": [{\"qty1\": 5, \"qty2\": 6}],"
                + " \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \"" + LocalDate.now().minusDays(7) + "\"}, {\"fieldkey\": \"qty2\", \"targetdate\": \"" + LocalDate.now() + "\"}]}");
        r.run("data mds_weekroll {\"id\": 21, \"execstatus\": \"" + status + "\", \"entryentityg\": [{\"verid\": 11}]}");
    }

    private static DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(21L, "mds_weekroll");
    }

    private void tip(String text) {
        assertTrue(r.top().getMessages().contains("tip: " + text));
    }

    @Test
    void versionRowsKeepOneTypeAndCycle() {
        // Each entry gives the id, version type and cycle type. Version 12 differs from 11 in
        // version type, 13 differs in cycle type, and 14 matches 11 in both.
        for (String v : new String[] { "11 1 1", "12 2 1", "13 1 0", "14 1 1" }) {
            String[] p = v.split(" ");
            r.run("data mds_vrds {\"id\": " + p[0] + ", \"vertype\": \"" + p[1] + "\", \"cytype\": \"" + p[2] + "\"}");
        }
        r.run("open mds_weekroll");
        r.run("addrow entryentityg");
        // The copy is refused while row 0 has no version, and the tip below is shown.
        assertTrue(r.run("op copyentryrow").contains("cancelled"));
        tip("请先填写已有行的需求版本后再新增行。");
        r.run("set verid 11 0");
        assertTrue(r.run("op copyentryrow").contains("done"));
        assertEquals(11L, ((DynamicObject) r.top().getModel().getValue("verid", 1)).getPkValue());
        assertTrue(r.run("op newentryrow").contains("done"));
        // Rows 1 and 2 both get version 12, whose type differs from row 0's version 11. The tip
        // therefore appears twice and row 2 is left empty.
        r.run("set verid 12 1 2");
        assertEquals(2, r.top().getMessages().stream().filter(m -> m.contains("当前所选的需求版本的版本类型不同，请检查并重新选择。")).count());
        assertNull(r.top().getModel().getValue("verid", 2));
        r.run("set verid 13");
        tip("当前所选的需求版本对应的周期类型不一致，请检查后重新选择。");
        assertNull(r.top().getModel().getValue("verid", 2));
        // The lookup on row 2 is expected to offer only versions matching row 0's type and cycle,
        // 11 and 14. The pattern rejects any id starting with 12 or 13.
        String f7 = r.run("f7 verid 2");
        assertTrue(f7.contains("\"id\":11") && f7.contains("\"id\":14") && !f7.matches(".*\"id\":1[23].*"));
    }

    @Test
    void settingsRunNowOrSchedule() {
        r.run("open mds_weekroll");
        r.run("op set");
        tip("请先保存数据。");
        scheme("E");
        r.run("open mds_weekroll 21");
        r.run("op set");
        tip("正在执行中，请稍后再试。");
        // With status A and a stored setval of {}, op set goes through, and the stored value is
        // handed to the dialog as its custom parameter setval.
        r.run("data mds_weekroll {\"id\": 21, \"execstatus\": \"A\", \"setval\": \"{}\", \"entryentityg\": [{\"verid\": 11}]}");
        r.run("open mds_weekroll 21");
        r.run("op set");
        assertEquals("mds_weekrolltime", r.top().getFormShowParameter().getFormId());
        assertEquals("{}", r.top().getFormShowParameter().getCustomParam("setval"));
        // Runningtype 1 with a cron plan schedules the scheme. The plan must then be enabled,
        // setval saved and the form left unchanged.
        r.run("close {\"isExec\": true, \"runningtype\": \"1\", \"plan\": \"0 0 1 ? * MON\"}");
        assertTrue(r.top().getMessages().contains("message: 周滚动任务已分发成功。"));
        assertFalse(r.top().getModel().getDataChanged());
        assertTrue(bill().getString("setval").contains("MON"));
        assertTrue(Session.get().getScheduleManager().getPlans().get(bill().getString("planid")).isEnable());
        // Running the scheduled job by its id moves the stored status to D.
        r.run("runjob " + bill().getString("jobid"));
        assertEquals("D", bill().getString("execstatus"));
        r.run("op set");
        // Runningtype 0 with no plan runs the scheme as well, so the log grows to two rows: one
        // from the job and one from this run.
        r.run("close {\"isExec\": true, \"runningtype\": \"0\"}");
        assertEquals(2, bill().getDynamicObjectCollection("logentry").size());
    }

    @Test
    void execRollsAndStopStops() {
        r.run("open mds_weekroll");
        r.run("op stop");
        tip("请先保存数据。");
        scheme("A");
        r.run("open mds_weekroll 21");
        FormView form = r.top();
        r.run("op exec");
        assertEquals("mds_weekrolllog", r.top().getFormShowParameter().getFormId());
        // Progress is read from the scheme form held in form, because the top view is now the log
        // form.
        assertEquals(100, ((Number) form.getModel().getValue("calculatepro")).intValue());
        assertEquals(0, BusinessDataServiceHelper.loadSingle(31L, "mds_plandata").getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty1").signum());
        r.run("close");
        r.run("op rexec");
        r.run("close");
        // After both exec and rexec, the stored scheme is expected to hold a single log row.
        assertEquals(1, bill().getDynamicObjectCollection("logentry").size());
        r.run("op stop");
        assertEquals("C", form.getModel().getValue("execstatus"));
        assertEquals("C", bill().getString("execstatus"));
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    void ticksFollowTheStoredRun() {
        r.run("data mds_weekroll {\"id\": 21}");
        r.run("open mds_weekroll 21");
        // The store is rewritten after the form opened. The values seen after the tick must
        // therefore come from reloading the record while its status is E.
        r.run("data mds_weekroll {\"id\": 21, \"execstatus\": \"E\", \"calculatepro\": 60, \"accstatus\": \"1\", \"logentry\": [{\"loginfo\": \"a\"}, {\"loginfo\": \"b\"}]}");
        r.run("tick");
        FormView form = r.top();
        assertEquals(60, form.state("progressbarap").get("percent"));
        assertEquals("1", form.getModel().getValue("accstatus"));
        assertEquals(2, form.getModel().getEntryRowCount("logentry"));
        // Progress 100 with status E shows after the tick as status D with the stored summin, and
        // the bar is stopped.
        r.run("data mds_weekroll {\"id\": 21, \"execstatus\": \"E\", \"calculatepro\": 100, \"summin\": 30}");
        r.run("tick");
        assertEquals("D 30", form.getModel().getValue("execstatus") + " " + form.getModel().getValue("summin"));
        assertEquals(false, form.state("progressbarap").get("started"));
        r.run("data mds_weekroll {\"id\": 21, \"execstatus\": \"C\", \"calculatepro\": 40}");
        // A scheme stored as C is opened afresh; the tick leaves it at C and the bar does not
        // start.
        r.run("open mds_weekroll 21");
        r.run("tick");
        assertEquals("C", r.top().getModel().getValue("execstatus"));
        assertEquals(false, r.top().state("progressbarap").get("started"));
    }
}
