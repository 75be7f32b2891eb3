/*
 * Checks the product group form's lookups and default flag on the shared SOPEditPluginTest
 * fixture. The material lookup needs a saleable unit first, and each lookup is filtered by the
 * other field's value.
 */
package kd.mmc.mds.formplugin.sop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class ProductGroupFormPluginTest {
    @Test
    void lookupsFollowTheProductLineAndTheMaterial() {
        Runner r = SOPEditPluginTest.runner();
        r.run("open mds_productgroup");
        r.run("addrow entryentity");
        assertTrue(r.run("f7 material").contains("cancelled"));
        assertEquals("tip: 请先选择可售卖单元。", r.top().getMessages().get(0));
        r.run("set material 44");
        assertEquals("U2", SOPEditPluginTest.listed(r, "f7 productline"));
        r.run("set productline 5");
        assertEquals("M1 M2 M3", SOPEditPluginTest.listed(r, "f7 material"));
    }

    @Test
    void onlyOneRowStaysDefault() {
        Runner r = SOPEditPluginTest.runner();
        r.run("open mds_productgroup 51");
        r.run("set isdefault true 2");
        // Group 51 starts with row 0 as default, and marking row 2 must clear row 0.
        assertEquals("false false true", SOPEditPluginTest.column(r, "entryentity", "isdefault"));
    }
}
