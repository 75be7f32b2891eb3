/*
 * Checks the condition column of the delivery query setting grid. Clicking fsset opens a condition
 * dialog for the source bill of the row's resource, and closing it writes both the description and
 * the raw JSON into the row. A later resource change clears both again. run feeds script lines to
 * the Runner and returns the top view.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

class MDSDeliveryQuerySetFormPluginTest {
    private final Runner runner = new Runner();

    private FormView run(String script) {
        script.lines().forEach(runner::run);
        return runner.top();
    }

    @Test
    void conditionDialogFillsTheRowAndAResourceChangeClearsIt() {
        FormView v = run("""
                data mrp_billfieldtransfer {"id": 3, "srcbill": "sm_salorder", "destbill": "mds_data"}
                data mrp_resource_dataconf_rgt {"id": 4, "billfieldtransfer": 3}
                open mds_deliveryqueryset
                addrow resourceentry
                set resource 4
                """);
        // Resource 4 uses field transfer 3, so the dialog receives its source bill sm_salorder as
        // the entity parameter.
        FormView dialog = run("click fsset");
        assertEquals("scmc_rpt_colfs", dialog.getFormShowParameter().getFormId());
        assertEquals("sm_salorder", dialog.getFormShowParameter().getCustomParams().get("entity"));
        // The returned JSON's exprDesc goes into fsset, and the whole JSON string goes into the
        // hidden datafs_tag.
        run("close \"{\\\"exprDesc\\\":\\\"qty > 10\\\"}\"");
        assertEquals("qty > 10", v.getModel().getValue("fsset", 0));
        assertEquals("{\"exprDesc\":\"qty > 10\"}", v.getModel().getValue("datafs_tag", 0));
        // Closing with an empty string leaves the row unchanged. The second dialog, which is the
        // second shown form, received the stored condition back.
        run("""
                click fsset
                close ""
                """);
        assertEquals(Map.of("entity", "sm_salorder", "condition", "{\"exprDesc\":\"qty > 10\"}"), v.getShown().get(1).get("params"));
        assertEquals("qty > 10", v.getModel().getValue("fsset", 0));
        // Any resource change clears the row's description and JSON, even when the new id has no
        // record.
        run("set resource 99");
        assertNull(v.getModel().getValue("fsset", 0));
        assertNull(v.getModel().getValue("datafs_tag", 0));
    }

    @Test
    void aResourceFilledIntoSeveralRowsClearsEachRow() {
        // Setting the resource on rows 0 and 1 in one command must clear each of those rows.
        FormView v = run("""
                data mds_deliveryqueryset {"id": 9, "resourceentry": [{"resource": 4, "fsset": "a", "datafs_tag": "A"}, {"resource": 4, "fsset": "b", "datafs_tag": "B"}]}
                open mds_deliveryqueryset 9
                set resource 5 0 1
                """);
        assertEquals(Arrays.asList(null, null, null, null), Stream.of(0, 1)
                .flatMap(r -> Stream.of(v.getModel().getValue("fsset", r), v.getModel().getValue("datafs_tag", r))).toList());
    }

    @Test
    void nothingOpensWithoutResourceOrConfiguration() {
        // With no resource, and then with resource 99 that has no configuration, clicking fsset
        // opens nothing.
        FormView v = run("""
                open mds_deliveryqueryset
                addrow resourceentry
                click fsset
                set resource 99
                click fsset
                """);
        assertSame(v, runner.top());
        assertEquals(0, v.getShown().size());
    }
}
