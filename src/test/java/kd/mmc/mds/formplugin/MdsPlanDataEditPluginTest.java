/*
 * Drives the MDS plan data master form and its per-user child form. The tests cover toolbar
 * visibility by view status, bill status and permission. They also cover the admin update and
 * input update buttons, which refuse while another user edits, set confirmstatus, and open the
 * master or a child. Further tests cover the new operation, the modify lock held while editing,
 * and the split settings. The BeforeEach method seeds user Bob (id 2), version 11, master 31,
 * child 32 created by Bob, and a permission on the master entity for user 1 in org 1.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Runner;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MdsPlanDataEditPluginTest {
    private final Runner r = new Runner();

    @BeforeEach
    void data() {
        Stream.of("data bos_user {'id': 2, 'name': 'Bob'}", "data mds_vrds {'id': 11}", "data mds_mdsplandata {'id': 31, 'fcvrnnum': 11}",
                "data mds_mdsplandatamulti {'id': 32, 'fcvrnnum': 11, 'creator': 2}",
                "data perm_userpermission {'user': 1, 'org': 1, 'entity': 'mds_mdsplandata', 'permitem': '1GW3227G5+6G'}").forEach(r::run);
    }

    private List<Object> top(String... keys) {
        // Keys starting with bar_ read a toolbar item's visible state; any other key reads the
        // data entity, so dotted paths such as creator.id work.
        return Arrays.stream(keys).map(k -> k.startsWith("bar_") ? r.top().state(k).get("visible") : r.top().getModel().getDataEntity().get(k))
                .toList();
    }

    private String confirmed() {
        // Reads confirmstatus from storage, not from a view, so it shows only what was saved.
        return BusinessDataServiceHelper.loadSingle(31L, "mds_mdsplandata").getString("confirmstatus");
    }

    @Test
    void buttonsShowInViewWithThePermissionAndANewRecordTakesTheVersion() {
        r.run("open mds_mdsplandata 31 status=VIEW");
        // In VIEW status admin update shows and input update does not. In edit status, or for a
        // record in bill status B, neither shows.
        assertEquals(List.of(true, false), top("bar_adminupdate", "bar_inputupdate"));
        r.run("open mds_mdsplandata 31");
        assertEquals(List.of(false, false), top("bar_adminupdate", "bar_inputupdate"));
        r.run("data mds_mdsplandata {'id': 33, 'billstatus': 'B'}");
        r.run("open mds_mdsplandata 33 status=VIEW");
        assertEquals(List.of(false, false), top("bar_adminupdate", "bar_inputupdate"));
        // Passing fcvrnnum as an open parameter fills the new child record's version.
        r.run("open mds_mdsplandatamulti fcvrnnum=11");
        assertEquals(11L, r.top().getModel().getDataEntity().getDynamicObject("fcvrnnum").getPkValue());
    }

    @Test
    void adminUpdateConfirmsChecksTheLocksAndOpensTheMaster() {
        // Bob opens child 32 for edit and so holds its lock. User 1's admin update is then refused
        // with a tip naming Bob as the entry user, and confirmstatus stays unset.
        r.run("user 2 1");
        r.run("open mds_mdsplandatamulti 32");
        r.run("user 1 1");
        r.run("open mds_mdsplandata 31 status=VIEW");
        r.run("click bar_adminupdate");
        assertEquals(List.of("tip: 录入人Bob 正在PC端编辑该记录，请稍后再试或联系系统管理员。"), r.top().getMessages());
        assertNull(confirmed());
        // Closing both views releases Bob's lock, so the next admin update sets confirmstatus to
        // "1" and reopens the master for edit in the current form.
        r.run("close");
        r.run("close");
        r.run("open mds_mdsplandata 31 status=VIEW");
        r.run("click bar_adminupdate");
        assertEquals("1", confirmed());
        BillShowParameter p = (BillShowParameter) r.top().getFormShowParameter();
        assertEquals(List.of("mds_mdsplandata", 31L, "EDIT", "需求计划处理", ShowType.InCurrentForm),
                List.of(p.getFormId(), p.getPkId(), p.getStatus().name(), p.getCaption(), p.getOpenStyle().getShowType()));
    }

    @Test
    void inputUpdateOpensTheUsersChildOrCreatesOne() {
        // Bob edits the master, so user 3's input update is refused with a tip naming Bob as the
        // administrator.
        Stream.of("user 2 1", "open mds_mdsplandata 31", "user 3 1", "open mds_mdsplandata 31 status=VIEW", "click bar_inputupdate").forEach(r::run);
        assertEquals(List.of("tip: 管理员Bob 正在PC端编辑该记录，请稍后再试或联系系统管理员。"), r.top().getMessages());
        assertNull(confirmed());
        Stream.of("close", "close", "user 2 1").forEach(r::run);
        r.run("open mds_mdsplandata 31 status=VIEW");
        // Bob's own input update opens his existing child 32 and sets confirmstatus to "2".
        r.run("click bar_inputupdate");
        assertEquals(List.of("mds_mdsplandatamulti", 32L, "2"), List.of(r.top().getFormId(), r.top().getModel().getDataEntity().getPkValue(), confirmed()));
        r.run("user 3 1");
        r.run("open mds_mdsplandata 31 status=VIEW");
        // User 3 has no child, so one is created with creator 3 and the master's version 11.
        r.run("click bar_inputupdate");
        assertEquals(List.of(3L, 11L), top("creator.id", "fcvrnnum.id"));
        // Splitting on "creator" and subtracting one counts its occurrences: two child records now
        // exist.
        assertEquals(2, r.run("dump mds_mdsplandatamulti").split("creator").length - 1);
        r.run("open mds_mdsplandata 31 status=VIEW");
        FormView master = r.top();
        // After the master's row is deleted from its table, input update shows a "no data found"
        // tip on the master. The child still opens as a new record, and closing it returns to the
        // master.
        r.run("sql delete from t_mds_fcdatats where fid = 31");
        r.run("click bar_inputupdate");
        assertEquals(List.of("tip: 未查询到数据。"), master.getMessages());
        assertEquals(List.of("mds_mdsplandatamulti", "ADDNEW"), List.of(r.top().getFormId(), ((BillView) r.top()).getStatus().name()));
        r.run("close");
        assertEquals(master, r.top());
    }

    @Test
    void newOpensABlankChildInANewTab() {
        r.run("open mds_mdsplandata 31 status=VIEW");
        // The new operation is cancelled on the master; in its place a blank child opens in a new
        // tab with no custom parameters.
        assertTrue(r.run("op new").contains("cancelled"));
        assertEquals(List.of("mds_mdsplandatamulti", "ADDNEW", ShowType.MainNewTabPage, true), List.of(r.top().getFormId(),
                r.top().getFormShowParameter().getStatus().name(), r.top().getFormShowParameter().getOpenStyle().getShowType(),
                r.top().getFormShowParameter().getCustomParams().isEmpty()));
    }

    @Test
    void editingHoldsTheModifyLockUntilClosed() {
        r.run("open mds_mdsplandata 31");
        // Opening for edit writes a mutex lock row for record 31, and closing the view removes it.
        assertTrue(r.run("dump bos_mutexlock").contains("\"datapk\":\"31\",\"entitykey\":\"mds_mdsplandata\""));
        r.run("close");
        assertFalse(r.run("dump bos_mutexlock").contains("datapk"));
    }

    @Test
    void splitSettingsAreCheckedThenSavedAndRun() {
        r.run("data mds_vrds {'id': 12}");
        r.run("data bd_material {'id': 501}");
        r.run("data mds_splitcorl {'tgtvrnnum': 11, 'entryentity': [{'srcvrnnum': 12, 'propt': 40}]}");
        r.run("data mds_mdsplandata {'id': 34, 'fcvrnnum': 11, 'billstatus': 'C', 'entryentity': [{'material': 501, 'qty1': 10}],"
                + " 'dateentity': [{'fieldkey': 'qty1', 'targetdate': '2030-01-01'}]}");
        r.run("open mds_mdsplandata 31 status=VIEW");
        r.run("click bar_definespilt");
        // Plan 31 is not in bill status C, so the split is refused as unaudited.
        assertEquals(List.of("tip: 计划数据未审核，不能分解。"), r.top().getMessages());
        r.run("open mds_mdsplandata 34 status=VIEW");
        Stream.of("click bar_definespilt", "set splittarget 12", "click btnok").forEach(r::run);
        assertEquals(List.of("success: 设置成功。"), r.top().getMessages());
        assertEquals(12L, r.top().getModel().getDataEntity().get("splittarget.id"));
        // Audited plan 34 splits at proportion 40, so 10 becomes 4 in the material 501 row.
        assertTrue(r.run("dump mds_mdsplandata").contains("\"material\":\"501\",\"qty1\":\"4\""));
    }
}
