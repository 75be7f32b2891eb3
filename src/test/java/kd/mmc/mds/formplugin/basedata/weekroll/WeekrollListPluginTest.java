/*
 * Drives the week-roll scheme list and its log list through the test runner. It checks which saved
 * schemes each list shows and how the exec, set and stop operations treat the rows chosen with
 * select. Records come from data commands, and bill reloads a stored scheme so that assertions see
 * what the operations saved. The second test is one sequence: each step relies on the statuses and
 * the schedule plan left by the steps before it.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.host.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class WeekrollListPluginTest {
    private final Runner r = new Runner();

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mds_weekroll");
    }

    @Test
    void logListHidesSchemesNeverRun() {
        // Only scheme 21 has a start time, so the log list is expected to show just that one while
        // the scheme list shows both.
        r.run("data mds_weekroll {\"id\": 21, \"stime\": \"2024-01-01 08:00\"}");
        r.run("data mds_weekroll {\"id\": 22}");
        r.run("list mds_weekrolllog");
        assertEquals(1, ((ListView) r.top()).getRows().size());
        r.run("list mds_weekroll");
        assertEquals(2, ((ListView) r.top()).getRows().size());
    }

    @Test
    void operationsActOnSelectedRows() {
        r.run("data mds_vrds {\"id\": 11, \"vertype\": \"1\", \"cytype\": \"1\"}");
        for (String row : new String[] { "21 A", "22 E", "23 A" }) {
            String[] p = row.split(" ");
            r.run("data mds_weekroll {\"id\": " + p[0] + ", \"execstatus\": \"" + p[1] + "\", \"entryentityg\": [{\"verid\": 11}]}");
        }
        r.run("list mds_weekroll");
        FormView list = r.top();
        // Rows 0, 1 and 2 are schemes 21, 22 and 23. Scheme 22 is stored in status E, which the
        // running tip below reports, and scheme 23 is expected to stay at A after this exec.
        r.run("select 0 1 2");
        r.run("op exec");
        assertEquals("D", bill(21).getString("execstatus"));
        assertTrue(list.getMessages().contains("tip: 执行中，请稍后再试。"));
        assertEquals("A", bill(23).getString("execstatus"));
        r.run("close");
        r.run("select 1");
        r.run("op set");
        // Running op set on the running scheme 22 only raises the message count from one to two.
        assertEquals(2, list.getMessages().size());
        r.run("select 2");
        r.run("op set");
        // Closing the dialog with isExec false stores the returned object as setval and leaves the
        // status at A.
        r.run("close {\"isExec\": false}");
        assertEquals("{\"isExec\":false}", bill(23).getString("setval"));
        assertEquals("A", bill(23).getString("execstatus"));
        r.run("op set");
        r.run("close {\"isExec\": true, \"runningtype\": \"1\", \"plan\": \"0 0 1 ? * MON\"}");
        assertTrue(list.getMessages().contains("message: 周滚动任务已分发成功。"));
        String planId = bill(23).getString("planid");
        assertTrue(Session.get().getScheduleManager().getPlans().get(planId).isEnable());
        r.run("select 0 2");
        r.run("op stop");
        // Stop sets both chosen rows to C and turns off the plan made by the earlier set. The
        // list's row 2 also reads C, so the list is refreshed after the operation.
        assertEquals("C", bill(21).getString("execstatus"));
        assertEquals("C", bill(23).getString("execstatus"));
        assertFalse(Session.get().getScheduleManager().getPlans().get(planId).isEnable());
        assertEquals("C", ((ListView) list).getRows().get(2).getString("execstatus"));
    }
}
