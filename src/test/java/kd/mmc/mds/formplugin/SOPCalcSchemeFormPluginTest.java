/*
 * Drives the SOP calculation scheme form through a scripted runner over seeded version groups,
 * versions and integration rules. It checks three things: sourcetype follows stype, the sourcename
 * caption follows the stored type, and the predversion and sourcename lookups narrow each other in
 * both directions.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static kd.mmc.mds.formplugin.sop.SOPEditPluginTest.listed;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class SOPCalcSchemeFormPluginTest {
    @Test
    void sourceFollowsTheTypeAndTheLookupsFilterEachOther() {
        Runner r = new Runner();
        // Group 81 has number 3, the SOP group in the shared versions fixture's note, and group 82
        // has number 1. So V1 and V2 are SOP versions and V3 is not, and each rule C1 to C3
        // targets one of the three.
        List.of("mds_vrdsgroup {\"id\": 81, \"number\": \"3\", \"status\": \"C\"}",
                "mds_vrdsgroup {\"id\": 82, \"number\": \"1\", \"status\": \"C\"}",
                "mds_vrds {\"id\": 91, \"number\": \"V1\", \"group\": 81, \"status\": \"C\"}",
                "mds_vrds {\"id\": 92, \"number\": \"V2\", \"group\": 81, \"status\": \"C\"}",
                "mds_vrds {\"id\": 93, \"number\": \"V3\", \"group\": 82, \"status\": \"C\"}",
                "mds_corl {\"id\": 95, \"number\": \"C1\", \"tgtvrnnum\": 91, \"status\": \"C\"}",
                "mds_corl {\"id\": 96, \"number\": \"C2\", \"tgtvrnnum\": 92, \"status\": \"C\", \"createtime\": \"2026-01-01\"}",
                "mds_corl {\"id\": 97, \"number\": \"C3\", \"tgtvrnnum\": 93, \"status\": \"C\"}",
                "mds_sopcalcscheme {\"id\": 99, \"stype\": \"7\", \"sourcetype\": \"mds_vrds\", \"sourcename\": 92}")
                .forEach(d -> r.run("data " + d));
        r.run("open mds_sopcalcscheme 99");
        assertEquals("销售与运营计划", r.top().state("sourcename").get("caption"));
        // V2 is the saved source and V3 lies outside the SOP group, so the predversion lookup
        // leaves only V1. Picking V1 then drops it from the source lookup in turn.
        assertEquals("V1", listed(r, "f7 predversion"));
        r.run("set predversion 91");
        assertEquals("V2", listed(r, "f7 sourcename"));

        // Switching stype to 1 moves the source to integration rules and clears the earlier
        // version pick. With predversion 91 set, only C1, whose target is 91, is offered.
        r.run("set stype 1");
        assertEquals("mds_corl", r.top().getModel().getValue("sourcetype"));
        assertNull(r.top().getModel().getValue("sourcename"));
        assertEquals("C1", listed(r, "f7 sourcename"));
        r.run("pick 95");
        r.run("set predversion null");
        // With predversion cleared, C3 drops out because its target V3 is outside the SOP group.
        // The picked rule C1 then narrows predversion back to its own target, V1.
        assertEquals("C1 C2", listed(r, "f7 sourcename"), "showMode SOP keeps SOP targets only");
        assertEquals("V1", listed(r, "f7 predversion"));

        r.run("set stype 6");
        assertEquals("mrp_resource_dataconf_rgt", r.top().getModel().getValue("sourcetype"));
        // Saving stype 6 and reopening shows that the sourcename caption is set again from the
        // stored type when the form loads.
        r.run("op save");
        r.run("open mds_sopcalcscheme 99");
        assertEquals("取数配置", r.top().state("sourcename").get("caption"));
    }
}
