/*
 * Tests the quota data form. Submit refuses duplicate allocation orgs, ratios that do not sum to
 * 100, and date ranges that overlap another quota of the same material; only enabled quotas that
 * are saved or audited count for overlap. The tests also check that the enable and disable buttons
 * follow the enable flag, and that edits keep row orgs and the material name consistent. run feeds
 * script lines and returns the top view, and data seeds two orgs, material Bolt and audited quota
 * 50 running from 2030-01-20 to 2030-01-30.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

class PurQuotaAllocatePluginTest {
    private final Runner runner = new Runner();

    private FormView run(String script) {
        script.lines().forEach(runner::run);
        return runner.top();
    }

    private String data() {
        return """
                data bos_org {"id": 1, "name": "Org1"}
                data bos_org {"id": 2, "name": "Org2"}
                data bd_material {"id": 7, "name": "Bolt"}
                data mds_quotadata {"id": 50, "material": 7, "effectdate": "2030-01-20", "losedate": "2030-01-30", "status": "C"}
                """;
    }

    @Test
    void submitRefusesDuplicateOrgBadRatioAndOverlap() {
        // Save and the first submit refuse the duplicate org 1. Ratios 60+30=90 and
        // 60+40.01=100.01 are refused. Then 60+40=100 fails because the range ends on 2030-01-20,
        // the day quota 50 starts, and a losedate of 2030-01-19 finally passes.
        FormView v = run(data() + """
                data mds_quotadata {"id": 60, "material": 7, "effectdate": "2030-01-10", "losedate": "2030-01-20", "entryentity": [{"allocateorg": 1, "quotamod": 60}, {"allocateorg": 1, "quotamod": 40}]}
                open mds_quotadata 60
                op save
                op submit
                set allocateorg 2 1
                set quotamod 30 1
                op submit
                set quotamod 40.01 1
                op submit
                set quotamod 40 1
                op submit
                set losedate 2030-01-19
                op submit
                """);
        // Each refusal adds two messages, so the five errors sit at even positions and the list
        // holds ten.
        List<String> m = v.getMessages();
        assertEquals("error: 分录中供应组织“Org1“设置重复。", m.get(0));
        assertEquals(m.get(0), m.get(2));
        assertEquals("error: 该物料定额的分配比例之和不为100，请检查。", m.get(4));
        assertEquals(m.get(4), m.get(6));
        assertEquals("error: 物料“Bolt”在生效日期2030-01-10和失效日期2030-01-20之间，已经定义了配额。", m.get(8));
        assertEquals(10, m.size());
        // Status B shows that the last submit succeeded.
        assertEquals("B", v.getModel().getValue("status"));
    }

    @Test
    void overlapCountsOnlyEnabledSavedOrAuditedQuotas() {
        // Neither quota 51 (status A) nor disabled quota 52 blocks the same range, and quota 50
        // lies outside it.
        FormView v = run(data() + """
                data mds_quotadata {"id": 51, "material": 7, "effectdate": "2030-01-01", "losedate": "2030-01-05", "status": "A"}
                data mds_quotadata {"id": 52, "material": 7, "effectdate": "2030-01-01", "losedate": "2030-01-05", "status": "B", "enable": "0"}
                open mds_quotadata
                set material 7
                set effectdate 2030-01-01
                set losedate 2030-01-05
                addrow entryentity
                set quotamod 100
                op submit
                """);
        assertTrue(v.getMessages().isEmpty());
        assertEquals("B", v.getModel().getValue("status"));
    }

    @Test
    void buttonsFollowEnableAndEditsKeepRowsAndNameInStep() {
        FormView v = run(data() + """
                data mds_quotadata {"id": 61, "enable": "0", "entryentity": [{"allocateorg": 1}, {}]}
                open mds_quotadata 61
                """);
        // A disabled record enables only the enable button; clicking it swaps the two.
        assertEquals(true, v.state("bar_enable").get("enabled"));
        assertEquals(false, v.state("bar_disable").get("enabled"));
        run("click bar_enable");
        assertEquals(false, v.state("bar_enable").get("enabled"));
        assertEquals(true, v.state("bar_disable").get("enabled"));
        run("""
                set allocateorg 1 1
                set material 7
                """);
        // Org 1 on row 1 would repeat row 0's org, so the value does not stay.
        assertNull(v.getModel().getValue("allocateorg", 1));
        run("""
                addrow entryentity
                set allocateorg 1 1 2
                """);
        // Setting org 1 on rows 1 and 2 together also leaves row 2 empty.
        assertNull(v.getModel().getValue("allocateorg", 2));
        // The material name follows the material, and changing the quota type clears it.
        assertEquals("Bolt", v.getModel().getValue("materialname"));
        run("set quotatype 1");
        assertNull(v.getModel().getValue("materialname"));
    }
}
