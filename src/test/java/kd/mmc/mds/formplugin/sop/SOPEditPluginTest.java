/*
 * Tests the sales order plan form's import and row lookups on a fixture of one org, a five-deep
 * product hierarchy, two saleable units, four materials and one product group. It also holds
 * helpers that the other form tests reuse. The runner method seeds every record with data commands
 * and returns the runner. The listed and column helpers turn command output and entry rows into
 * short space-separated strings for assertions. Import rows that name only a unit are expanded
 * over that unit's product group, and the tests trace the quantities each copy receives.
 */
package kd.mmc.mds.formplugin.sop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;

public class SOPEditPluginTest {
    /** Org O1; hierarchy H1 <- H2 <- H3 <- H4 <- H5; units U1 (at H5) and U2 (at H3); group G1 of U1 in O1. */
    public static Runner runner() {
        Runner r = new Runner();
        // Unit U1 (id 5) hangs from node 65, so its chain upward is 65, 64, 63, 62, 61: five nodes
        // ending at H1. Unit U2 (id 6) hangs from node 63 and has only three. Group 51 splits U1
        // over M1, M2 and M3 by ratios 33.3, 33.4 and 33.3, with M1 as default.
        List.of("bos_org {\"id\": 1, \"number\": \"O1\"}",
                "bd_producthierarchy {\"id\": 61, \"number\": \"H1\"}",
                "bd_producthierarchy {\"id\": 62, \"parent\": 61}", "bd_producthierarchy {\"id\": 63, \"parent\": 62}",
                "bd_producthierarchy {\"id\": 64, \"parent\": 63}", "bd_producthierarchy {\"id\": 65, \"parent\": 64}",
                "bd_productline {\"id\": 5, \"number\": \"U1\", \"producthierarchy\": 65}",
                "bd_productline {\"id\": 6, \"number\": \"U2\", \"producthierarchy\": 63}",
                "bd_measureunits {\"id\": 31, \"number\": \"PCS\", \"precision\": 0, \"precisionaccount\": \"1\"}",
                "bd_material {\"id\": 41, \"number\": \"M1\", \"productline\": 5}",
                "bd_material {\"id\": 42, \"number\": \"M2\", \"productline\": 5}",
                "bd_material {\"id\": 43, \"number\": \"M3\", \"productline\": 5}",
                "bd_material {\"id\": 44, \"number\": \"M4\", \"productline\": 6}",
                "mds_productgroup {\"id\": 51, \"createorg\": 1, \"productline\": 5, \"status\": \"C\", \"entryentity\": ["
                        + "{\"material\": 41, \"unit\": 31, \"ratio\": 33.3, \"isdefault\": true},"
                        + "{\"material\": 42, \"unit\": 31, \"ratio\": 33.4}, {\"material\": 43, \"unit\": 31, \"ratio\": 33.3}]}")
                .forEach(d -> r.run("data " + d));
        return r;
    }

    /** The numbers of the records a command lists. */
    public static String listed(Runner r, String cmd) {
        // Collects every "number" value in the output in the order it appears, so a lookup listing
        // M1, M2 and M3 yields "M1 M2 M3". Only word characters match.
        return String.join(" ", Pattern.compile("\"number\":\"(\\w+)\"").matcher(r.run(cmd)).results().map(m -> m.group(1)).toList());
    }

    /**
     * Reads one field from each row of the top form's entry, showing references by their number
     * and null as the text null.
     */
    static String column(Runner r, String entry, String field) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : r.top().getModel().getEntryEntity(entry)) {
            Object v = row.get(field);
            sb.append(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void importFillsDefaultMaterialAndSplitsOverTheGroup() {
        Runner r = runner();
        r.run("open mds_salesorderplan");
        r.run("import {\"org\": 1, \"entryentity\": [{\"material\": 44, \"qty1\": 7}, {\"productline_p\": 5, \"qty1\": 10, \"qty2\": -5}]}");
        // The M4 row keeps its material. The U1 row becomes three rows: the default M1 first, then
        // M3 and M2.
        assertEquals("M4 M1 M3 M2", column(r, "entryentity", "material"));
        assertEquals("7 3 3 4", column(r, "entryentity", "qty1"));
        // With precisionaccount 1 and precision 0, 10 × 0.333 = 3.33 gives 3, and -5 × 0.333 =
        // -1.665 gives -2. The last copy takes what is left: 10-3-3 = 4 and -5+2+2 = -1. The M4
        // row had no qty2 and reads 0.
        assertEquals("0 -2 -2 -1", column(r, "entryentity", "qty2"));
        // Row 3 takes its base unit from the group's unit 31.
        assertEquals("PCS", r.top().getModel().getEntryRowEntity("entryentity", 3).getString("baseunit.number"));
        // rounding up: the first copies take 4 each and the last the 2 left
        r.run("data bd_measureunits {\"id\": 31, \"number\": \"PCS\", \"precision\": 0, \"precisionaccount\": \"3\"}");
        r.run("import {\"org\": 1, \"entryentity\": [{\"productline_p\": 5, \"qty1\": 10}]}");
        assertEquals("4 4 2", column(r, "entryentity", "qty1"));
    }

    @Test
    void importRefusesRowsItCannotPlace() {
        Runner r = runner();
        r.run("open mds_salesorderplan");
        assertTrue(r.run("import {\"org\": 1, \"entryentity\": [{\"qty1\": 7}]}").contains("可售卖待单元和物料不能同时为空。"));
        assertTrue(r.run("import {\"org\": 1, \"entryentity\": [{\"productline_p\": 6}]}").contains("在组织‘O1’下找不到可售卖单元为‘U2’的产品组。"));
        // With no org, both rows are kept as given and row 0 gets no material.
        r.run("import {\"entryentity\": [{\"productline_p\": 5, \"qty1\": 7}, {\"qty1\": 1}]}");
        assertEquals(2, r.top().getModel().getEntryRowCount("entryentity"));
        assertNull(r.top().getModel().getValue("material", 0));
    }

    @Test
    void rowLookupsFilterEachOtherAndLoadShowsTheFifthLevel() {
        Runner r = runner();
        r.run("data mds_salesorderplan {\"id\": 70, \"org\": 1, \"entryentity\": [{\"productline_p\": 5, \"material\": 42}, {\"productline_p\": 6}, {\"material\": 44}]}");
        r.run("open mds_salesorderplan 70");
        // Row 0's unit U1 gives the fifth node of its chain, H1. Row 1's unit U2 has a shorter
        // chain, so the field stays empty.
        assertEquals("H1", column(r, "entryentity", "productlinelevel5").split(" ")[0]);
        assertNull(r.top().getModel().getValue("productlinelevel5", 1));
        // Row 1 holds only U2, so its material lookup is limited to M4. Row 2 holds only M4, so
        // its unit lookup gives U2 and its material lookup is unfiltered.
        assertEquals("M4", listed(r, "f7 material 1"));
        assertEquals("U2", listed(r, "f7 productline_p 2"));
        assertEquals("M1 M2 M3 M4", listed(r, "f7 material 2"));
    }

    @Test
    void unitAndMaterialStayInStep() {
        Runner r = runner();
        r.run("open mds_salesorderplan");
        r.run("addrow entryentity");
        r.run("set productline_p 5");
        // Choosing U1 fills in the group's default material M1 and the fifth level, H1.
        assertEquals("M1", column(r, "entryentity", "material"));
        assertEquals("H1", column(r, "entryentity", "productlinelevel5"));
        r.run("set material null");
        assertEquals("null null", column(r, "entryentity", "productline_p") + " " + column(r, "entryentity", "productlinelevel5"));
        r.run("set material 44");
        // M4 already belongs to U2, so choosing U2 keeps it.
        r.run("set productline_p 6");
        assertEquals("M4", column(r, "entryentity", "material"));
        r.run("addrow entryentity");
        r.run("set productline_p 5 0 1");
        assertEquals("H1 H1", column(r, "entryentity", "productlinelevel5"));
        // Clearing the material on both rows at once clears both units too.
        r.run("set material null 0 1");
        assertEquals("null null", column(r, "entryentity", "productline_p"));
    }
}
