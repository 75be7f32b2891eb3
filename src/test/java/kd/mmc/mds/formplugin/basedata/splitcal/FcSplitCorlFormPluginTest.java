/*
 * Checks the split rule bill. vrntype is required only in MDS mode and hidden in Forecast mode,
 * and an empty showMode raises the session timeout error. The row source lookup uses the row's
 * type or falls back to the mode's group. The data range condition is edited in a condition dialog
 * opened for the chosen entity. Version data come from the integration rule test's shared fixture.
 */
package kd.mmc.mds.formplugin.basedata.splitcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.mmc.mds.formplugin.basedata.FcCorlFormPluginTest;

class FcSplitCorlFormPluginTest {
    @Test
    void showModeRequiresVersionTypeOnlyForMds() {
        Runner r = new Runner();
        r.run("open mds_splitcorl showMode=MDS");
        assertEquals(true, r.top().state("vrntype").get("mustInput"));
        r.run("open mds_splitcorl showMode=SOP");
        assertEquals("SOP", r.top().getModel().getValue("corltype"));
        // Unlike the integration rule, SOP mode leaves vrntype with no required flag set.
        assertNull(r.top().state("vrntype").get("mustInput"));
        r.run("open mds_splitcorl showMode=Forecast");
        assertEquals(false, r.top().state("vrntype").get("visible"));
        r.run("open mds_splitcorl showMode=\"\"");
        assertEquals(List.of("error: 当前表单会话已超时，请重新打开列表后再进入单据。"), r.top().getMessages());
    }

    @Test
    void sourceLookupUsesTheRowTypeOrElseTheModeGroup() {
        Runner r = FcCorlFormPluginTest.versions();
        r.run("open mds_splitcorl showMode=Forecast");
        r.run("addrow entryentity");
        // A forecast row with no type is offered the forecast group's version 21.
        assertEquals(List.of(21L), FcCorlFormPluginTest.lookup(r, "srcvrnnum"));
        r.run("open mds_splitcorl showMode=MDS");
        r.run("set tgtvrnnum 11");
        r.run("addrow entryentity");
        // In MDS mode a row without a type falls back to group 1 without an error, leaving out
        // target 11, unaudited 14 and disabled 15.
        assertEquals(List.of(12L, 13L), FcCorlFormPluginTest.lookup(r, "srcvrnnum"));
        assertTrue(r.top().getMessages().isEmpty());
        r.run("set vrntype 3");
        assertEquals(List.of(31L), FcCorlFormPluginTest.lookup(r, "srcvrnnum"));
    }

    @Test
    void dataRangeConditionIsChosenInTheConditionDialog() {
        Runner r = new Runner();
        r.run("data bos_entityobject {\"id\": \"bd_material\", \"number\": \"bd_material\"}");
        r.run("open mds_splitcorl showMode=MDS");
        r.run("addrow entryentity");
        r.run("click fsset");
        // The dialog needs srcentity first; otherwise a tip is raised and nothing opens.
        assertEquals(List.of("tip: 请选择“实体对象”。"), r.top().getMessages());
        r.run("set srcentity bd_material");
        r.run("click fsset");
        assertEquals("scmc_rpt_colfs", r.top().getFormShowParameter().getFormId());
        assertEquals("bd_material", r.top().getFormShowParameter().getCustomParam("entity"));
        // Closing with a JSON condition shows its exprDesc in fsset and stores the whole JSON in
        // datafs_tag. The next opening of the dialog passes that JSON back as its condition.
        r.run("close \"{\\\"exprDesc\\\":\\\"物料 = A\\\"}\"");
        assertEquals("物料 = A", r.top().getModel().getValue("fsset", 0));
        assertEquals("{\"exprDesc\":\"物料 = A\"}", r.top().getModel().getValue("datafs_tag", 0));
        r.run("click fsset");
        assertEquals("{\"exprDesc\":\"物料 = A\"}", r.top().getFormShowParameter().getCustomParam("condition"));
        // An empty close result leaves the condition unchanged, while clearing srcentity clears
        // both fields.
        r.run("close \"\"");
        assertEquals("物料 = A", r.top().getModel().getValue("fsset", 0));
        r.run("set srcentity null");
        assertNull(r.top().getModel().getValue("fsset", 0));
        assertNull(r.top().getModel().getValue("datafs_tag", 0));
        r.run("addrow entryentity");
        // The following changes end with vrntype 3 on rows 0 and 1, after which neither row keeps
        // a range condition or a source version.
        r.run("set vrntype 1 0 1");
        for (String line : new String[] { "set fsset A 0", "set fsset B 1", "set srcvrnnum 12 0", "set srcvrnnum 13 1", "set srcentity bd_material 0 1",
                "set vrntype 3 0 1" }) {
            r.run(line);
        }
        assertEquals(Arrays.asList(null, null, null, null), r.top().getModel().getEntryEntity("entryentity").stream()
                .flatMap(o -> Stream.of(o.get("fsset"), o.get("srcvrnnum"))).toList());
    }
}
