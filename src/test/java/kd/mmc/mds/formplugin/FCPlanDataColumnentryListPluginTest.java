/*
 * Tests the plan data list plugin. Each list shows only the bills whose version has its version
 * type. The list buttons for modify, history initialisation, snapshots and week roll check the
 * selection and the records behind it before acting. A Runner seeds records, opens lists and
 * forms, clicks buttons and collects the messages shown on its top view. The schedule manager of
 * Session.get() exposes the scheduled jobs and plans.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Session;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FCPlanDataColumnentryListPluginTest {
    private final Runner r = new Runner();

    /** Versions 11 (forecast), 12 (MDS), 13 (DPS); one bill each (801..803) with one row and one date column. */
    private Runner data(String... lines) {
        // Version types 0, 1 and 2 go to versions 11, 12 and 13 in turn.
        String[] types = { "0", "1", "2" };
        for (int i = 0; i < 3; i++) {
            r.run("data mds_vrds {\"id\": " + (11 + i) + ", \"number\": \"V" + (i + 1) + "\", \"vertype\": \"" + types[i] + "\", \"cytype\": \"0\"}");
            // Each bill is audited (C) and belongs to version 11+i.
            r.run("data mds_plandata {\"id\": " + (801 + i) + ", \"billstatus\": \"C\", \"fcvrnnum\": " + (11 + i)
                    + ", \"entryentity\": [{\"qty1\": 4}], \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \"2024-01-01\"}]}");
        }
        return run(lines);
    }

    private Runner run(String... lines) {
        for (String line : lines) {
            r.run(line);
        }
        return r;
    }

    private List<String> messages() {
        return r.top().getMessages();
    }

    /**
     * Counts every stored record of the entity.
     */
    private static int count(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", null).length;
    }

    @Test
    void eachListShowsItsVersionType() {
        data();
        // Each list's rows are exactly its own bill: 801 for forecast, 802 for MDS and 803 for
        // DPS.
        for (String[] list : new String[][] { { "mds_forecastplandata", "801" }, { "mds_mdsplandata", "802" }, { "mds_dpsplandata", "803" } }) {
            r.run("list " + list[0]);
            assertEquals(List.of(Long.valueOf(list[1])), ((ListView) r.top()).getRows().stream().map(o -> o.getPkValue()).toList());
        }
    }

    @Test
    void modifyRefusesOrReopensOneAuditedRow() {
        // Bill 804 is submitted (B) with enablestatus B, and mds_data 901 belongs to the same
        // version 12. The four clicks try no selection, two rows, row 1 and row 0 in turn.
        data("data mds_plandata {\"id\": 804, \"billstatus\": \"B\", \"enablestatus\": \"B\", \"fcvrnnum\": 12}",
                "data mds_data {\"id\": 901, \"billstatus\": \"C\", \"fcvrnnum\": 12}", "list mds_mdsplandata", "click modify",
                "select 0 1", "click modify", "select 1", "click modify", "select 0", "click modify");
        // The last two tips are the disabled and submitted refusals, while the audited row is
        // reopened without a tip.
        assertEquals(List.of("tip: 请选择需要修改的数据。", "tip: 请选择单行进行修改操作。", "tip: 禁用状态下无法进行修改操作。", "tip: 已提交不能进行修改操作。"),
                messages());
        assertEquals("A", ((ListView) r.top()).getRows().get(0).getString("billstatus"));
        // Reopening a bill also reopens the mds_data record of its version.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(901L, "mds_data").getString("billstatus"));
        // Once 804 is stored as audited, modify on it goes through and reopens it to A.
        run("select 1", "data mds_plandata {\"id\": 804, \"billstatus\": \"C\"}");
        assertFalse(r.run("click modify").contains("\"error\""));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(804L, "mds_plandata").getString("billstatus"));
    }

    @Test
    void historyInitNeedsThePermissionAndStartsHistoryOver() {
        data("list mds_forecastplandata");
        // Without the permission item the button is hidden.
        assertEquals(false, r.top().state("hisdatainit").get("visible"));
        // The forecast list now holds 801 and 805. hisdatainit runs twice on row 0 and then on
        // both rows.
        run("data perm_userpermission {\"user\": 1, \"org\": 1, \"entity\": \"mds_forecastplandata\", \"permitem\": \"0K6+MBJG6TZL\"}",
                "data mds_vrds {\"id\": 14, \"number\": \"V4\", \"vertype\": \"0\"}", "data mds_plandata {\"id\": 805, \"fcvrnnum\": 14}",
                "list mds_forecastplandata", "select 0", "click hisdatainit", "click hisdatainit", "select 0 1", "click hisdatainit");
        assertEquals(true, r.top().state("hisdatainit").get("visible"));
        // The failure names V4, the version of bill 805.
        assertEquals(List.of("success: 初始化历史数据成功。", "success: 初始化历史数据成功。", "error: 版本编码[V4]的初始历史化数据存在失败，请重试。"), messages());
        // Two runs on the same bill still leave one history record and one history table row, so
        // each run starts the history over.
        assertEquals(1, count("mds_mdsplandatahistory"));
        assertTrue(r.run("sql select count(*) n from t_mds_fcdatatsentry_kz").contains("\"n\":1"));
    }

    @Test
    void snapshotRunsNowFromTheListOrOnAScheduleFromTheForm() {
        // runningtype 0 in the dialog's close data takes the snapshot at once.
        data("list mds_forecastplandata", "op fastphotoset", "close {\"op\": 1, \"runningtype\": \"0\", \"fcvrnnumId\": 11, \"billno\": \"S1\"}");
        assertEquals(List.of("success: 快照任务已成功分发。"), messages());
        assertEquals(1, count("mds_mdsplandatahistory"));
        // fastphotolog opens the log list, and its row carries the dialog's billno.
        r.run("op fastphotolog");
        assertEquals("S1", ((ListView) r.top()).getRows().get(0).getString("billno"));

        r.run("open mds_forecastplandata 801");
        r.run("op fastphotoset");
        // Opened from the form, the dialog gets the bill's version as fcvrnnumId.
        assertEquals(11L, r.top().getFormShowParameter().getCustomParams().get("fcvrnnumId"));
        // runningtype 1 schedules the snapshot weekly on Monday until losedate instead of running
        // it now.
        r.run("close {\"op\": 1, \"runningtype\": \"1\", \"daysofweek\": \"MON\", \"fcvrnnumId\": 11, \"losedate\": \"2030-01-01\"}");
        ScheduleManager schedule = Session.get().getScheduleManager();
        assertTrue(schedule.getPlans().values().iterator().next().isEnable());
        // Running the job takes a second snapshot and writes a second log.
        r.run("runjob " + schedule.getJobs().keySet().iterator().next());
        assertEquals(2, count("mds_mdsplandatahistory"));
        assertEquals(2, count("mds_fastphotolog"));
    }

    @Test
    void weekRollRunsTheVersionsOnlySchemeOrThePickedOne() {
        data("open mds_mdsplandata", "op weekroll");
        // A new form with no version is refused before any scheme lookup.
        assertEquals(List.of("tip: 版本号为空，请先选择版本定义。"), messages());
        // The clicks meet, in turn: no selection; no scheme; scheme 21 not audited; scheme 23
        // audited but with enable 0; and scheme 21 audited.
        run("list mds_mdsplandata", "op weekroll", "select 0", "op weekroll", "data mds_weekroll {\"id\": 21, \"entryentityg\": [{\"verid\": 12}]}",
                "op weekroll", "data mds_weekroll {\"id\": 23, \"status\": \"C\", \"enable\": \"0\", \"entryentityg\": [{\"verid\": 12}]}",
                "op weekroll", "data mds_weekroll {\"id\": 21, \"status\": \"C\", \"entryentityg\": [{\"verid\": 12}]}", "op weekroll");
        String none = "tip: 该版本下没有审核且可用的滚动计划方案，请先配置并审核滚动计划方案。";
        assertEquals(List.of("tip: 请先选择一行计划数据。", none, none, none, "success: 滚动计算任务已成功分发，请去滚动计划日志查看相关结果。"), messages());
        // An unaudited scheme 24 beside the audited 21 still leaves one usable scheme, so the form
        // dispatches at once.
        run("data mds_weekroll {\"id\": 24, \"entryentityg\": [{\"verid\": 12}]}", "open mds_mdsplandata 802", "op weekroll");
        assertEquals(List.of("success: 滚动计算任务已成功分发，请去滚动计划日志查看相关结果。"), messages());
        // A second audited scheme, 22, makes the button open a list of the usable schemes instead.
        run("data mds_weekroll {\"id\": 22, \"status\": \"C\", \"entryentityg\": [{\"verid\": 12}]}", "list mds_mdsplandata", "select 0", "op weekroll");
        assertEquals(List.of(21L, 22L), ((ListView) r.top()).getRows().stream().map(o -> o.getPkValue()).toList());
        run("select 1", "close");
        // Picking scheme 22 and closing the list runs it, which leaves execstatus D.
        assertEquals("D", BusinessDataServiceHelper.loadSingle(22L, "mds_weekroll").getString("execstatus"));
        assertTrue(messages().contains("success: 滚动计算任务已成功分发，请去滚动计划日志查看相关结果。"));
    }
}
