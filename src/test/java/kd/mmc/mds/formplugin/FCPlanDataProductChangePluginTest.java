/*
 * Drives the forecast plan data and plan adjustment forms through a scripted Runner. The tests
 * check three things: that each entry row shows the old and new products, and the dates, from a
 * material-change record; that a filter narrows the grid to the selected materials and their old
 * products; and that split settings are checked, saved and run. The BeforeEach method seeds four
 * materials and a single change record that links 502 to old 501 and new 503. Each test then opens
 * a form and reads grid rows through row and ids.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;

class FCPlanDataProductChangePluginTest {
    /**
     * JUnit's default per-method lifecycle builds a new test instance, and so a new Runner field,
     * for each test.
     */
    private final Runner r = new Runner();

    @BeforeEach
    void data() {
        Stream.of(501, 502, 503, 504).forEach(id -> r.run("data bd_material {'id': " + id + "}"));
        // Only material 502 has a change record, so only rows holding 502 should receive old
        // products, new products and dates.
        r.run("data mds_materialchange {'material': 502, 'prereleasedate': '2030-01-01', 'predelistdate': '2031-01-01',"
                + " 'oldmaterial': [{'fbasedataid': 501}], 'newmaterial': [{'fbasedataid': 503}]}");
    }

    /** The row's material, old materials, pre-release date, new materials and delist date. */
    private List<Object> row(int i) {
        // Reads from the top view, the form opened last; i is the zero-based entry row index.
        DynamicObject row = r.top().getModel().getEntryEntity("entryentity").get(i);
        // Arrays.asList is used instead of List.of because the dates and ids may be null, and
        // List.of rejects null elements.
        return Arrays.asList(row.getLong("material.id"), ids(row, "oldmaterial"), row.getString("prereleasedate"), ids(row, "newmaterial"),
                row.getString("predelistdate"));
    }

    private static List<Long> ids(DynamicObject row, String field) {
        // Maps each element of the multi-value field to the id of its fbasedataid reference; an
        // empty collection yields an empty list.
        return row.getDynamicObjectCollection(field).stream().map(m -> m.getLong("fbasedataid.id")).toList();
    }

    @Test
    void rowsShowAndReloadTheirOldAndNewProducts() {
        r.run("data mds_configid {'id': 61, 'material': 504}");
        // Rows 2 and 3 both carry 504 with config id 61, so a material change on them can be
        // checked for clearing configid.
        r.run("data mds_forecastplandata {'id': 31, 'entryentity': [{'material': 501}, {'material': 502}, {'material': 504, 'configid': 61},"
                + " {'material': 504, 'configid': 61}]}");
        r.run("open mds_forecastplandata 31");
        // Row 0 (501) has no change record, so its lists are empty and its dates null. Row 1 (502)
        // takes the record's values, and the dates come back with a midnight time part.
        assertEquals(List.of(Arrays.asList(501L, List.of(), null, List.of(), null),
                List.of(502L, List.of(501L), "2030-01-01 00:00:00", List.of(503L), "2031-01-01 00:00:00")), List.of(row(0), row(1)));
        // Sets material 502 on rows 2 and 3 in one command; both rows must then equal row 1, and
        // the config id must be cleared.
        r.run("set material 502 2 3");
        assertEquals(List.of(row(1), row(1)), List.of(row(2), row(3)));
        assertEquals(Arrays.asList(null, null), Arrays.asList(r.top().getModel().getValue("configid", 2), r.top().getModel().getValue("configid", 3)));
        // Switching row 1 to 504, which has no change record, must clear its products and dates.
        r.run("set material 504 1");
        assertEquals(Arrays.asList(504L, List.of(), null, List.of(), null), row(1));
    }

    @Test
    void filterKeepsTheSelectedMaterialsAndTheirOldProducts() {
        r.run("data mds_plandataadjust {'id': 41, 'entryentity': [{'material': 501}, {'material': 502}, {'material': 504}]}");
        r.run("open mds_plandataadjust 41");
        // The first addfilter has no selection and gives the "select at least one record" tip.
        // Selecting row 0 (501) then gives the tip that its old product has no forecast.
        r.run("op addfilter");
        r.run("select entryentity 0");
        r.run("op addfilter");
        assertEquals(List.of("tip: 请至少勾选一条记录。", "tip: 当前物料编码对应的老品无预测。"), r.top().getMessages());
        r.run("select entryentity 1");
        r.run("op addfilter");
        // After row 1 (502) is selected, rows 0 and 1 are shown; row 0 holds 501, the old product
        // of 502.
        assertEquals(List.of(0, 1), r.top().state("entryentity").get("shownRows"));
        r.run("op removefilter");
        // Removing the filter drops the shownRows state entirely, rather than leaving an empty
        // list.
        assertNull(r.top().state("entryentity").get("shownRows"));
    }

    @Test
    void splitSettingsAreCheckedThenSavedAndRun() {
        // Plan 31 has no version, and plan 32 is audited with version 11, which the split rule
        // maps from source 12 at proportion 40.
        Stream.of("data mds_vrds {'id': 11}", "data mds_vrds {'id': 12}", "data mds_forecastplandata {'id': 31}",
                "data mds_splitcorl {'tgtvrnnum': 11, 'entryentity': [{'srcvrnnum': 12, 'propt': 40}]}",
                "data mds_forecastplandata {'id': 32, 'fcvrnnum': 11, 'billstatus': 'C', 'entryentity': [{'material': 501, 'qty1': 10}],"
                        + " 'dateentity': [{'fieldkey': 'qty1', 'targetdate': '2030-01-01'}]}",
                "open mds_forecastplandata 31", "op definespilt", "open mds_forecastplandata 32", "op definespilt", "set splittarget 12",
                "click btnok").forEach(r::run);
        assertEquals(List.of("success: 设置成功。"), r.top().getMessages());
        r.run("close");
        assertEquals(List.of("tip: 计划数据的版本为空，不能分解。"), r.top().getMessages());
        // The split writes 10 × 40 / 100 = 4 into qty1.
        assertTrue(r.run("dump mds_forecastplandata").contains("\"qty1\":\"4\""));
    }
}
