/*
 * Tests the plan calculation log form. It checks how the stored status, step rows and step count
 * of log 200 show as progress bar, label, images and cell colors, and how a tick refreshes them
 * from the store. The log helper builds the data command for that record, always with calculatepro
 * 10 and stepcount 4, and step builds one step row. Reseeding the same id and then ticking shows
 * how the open form follows a changed record.
 */
package kd.mmc.mds.formplugin.sop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class SOPPlanExecEditPluginTest {
    static String log(String status, String steps) {
        return "data mds_plancalclog {\"id\": 200, \"calculatestatus\": \"" + status + "\", \"calculatepro\": 10, \"stepcount\": 4,"
                + " \"execlogeentry\": [" + steps + "]}";
    }

    static String step(String seq, String result) {
        return "{\"entrystepseq\": \"" + seq + "\", \"entryresult\": \"" + result + "\"}";
    }

    @Test
    void runningLogFollowsTheStoredStepsUntilItEnds() {
        Runner r = new Runner();
        r.run(log("B", step("5", "1") + "," + step("3-2", "0") + "," + step("3", "1")));
        r.run("open mds_plancalclog 200");
        // The bar map is fetched once, so the assertions after the tick rely on state returning
        // the form's live map. The expected 50 here and 25 later each equal the rows with result 1
        // (two, then one) over stepcount 4, not the stored calculatepro of 10.
        Map<String, Object> bar = r.top().state("progressbarap");
        assertEquals(true, bar.get("started"));
        assertEquals(50, bar.get("percent"));
        assertEquals("运行中...", r.top().state("labelap").get("text"));
        // Steps sort by their numeric parts, so 3 comes before 3-2 and both before 5. Colors are
        // keyed by sorted row index: green for result 1 and red for result 0.
        assertEquals("3 3-2 5", SOPEditPluginTest.column(r, "execlogeentry", "entrystepseq"));
        assertEquals("{0.entryresult=#1BA854, 1.entryresult=rgba(255,0,0,0.7), 2.entryresult=#1BA854}", r.top().state("execlogeentry").get("cellColors").toString());

        r.run(log("D", step("5", "1") + "," + step("3", "0")));
        r.run("tick");
        assertEquals(false, bar.get("started"));
        assertEquals(25, bar.get("percent"));
        assertEquals("运行失败", r.top().state("labelap").get("text"));
        assertEquals("rgba(255,0,0,0.7)", bar.get("fc"));
        // A failed run shows the fail image and enables calculating.
        assertEquals("{visible=true}{enabled=true}", "" + r.top().state("image_fail") + r.top().state("calculating"));
        assertEquals("{0.entryresult=rgba(255,0,0,0.7), 1.entryresult=#1BA854}", r.top().state("execlogeentry").get("cellColors").toString());
        // The refreshed percent is also written to the model's calculatepro, yet the form is not
        // marked as changed.
        assertEquals(new BigDecimal(25), r.top().getModel().getValue("calculatepro"));
        assertEquals(false, r.top().getModel().getDataChanged());
    }

    @Test
    void startedLogShowsRunningWithDashedStepsInNumberOrder() {
        Runner r = new Runner();
        r.run(log("A", step("10-1", "1") + "," + step("9-2", "1") + "," + step("9-10", "1")));
        r.run("open mds_plancalclog 200");
        // Numeric order puts 9-2 before 9-10, which plain text order would reverse, and both
        // before 10-1.
        assertEquals("9-2 9-10 10-1", SOPEditPluginTest.column(r, "execlogeentry", "entrystepseq"));
        assertEquals("运行中...", r.top().state("labelap").get("text"));
        assertEquals(false, r.top().state("image_success").get("visible"));
    }

    @Test
    void finishedLogShowsSuccessAtFullPercent() {
        Runner r = new Runner();
        r.run(log("C", step("10", "1") + "," + step("2-1", "1") + "," + step("9", "1")));
        r.run("open mds_plancalclog 200");
        assertEquals("2-1 9 10", SOPEditPluginTest.column(r, "execlogeentry", "entrystepseq"));
        // Status C shows 100 although only three of the four steps are listed.
        assertEquals(100, r.top().state("progressbarap").get("percent"));
        assertEquals(false, r.top().state("progressbarap").get("started"));
        assertEquals("运行成功", r.top().state("labelap").get("text"));
        assertEquals("#1BA854", r.top().state("progressbarap").get("fc"));
        assertEquals(true, r.top().state("image_success").get("visible"));
    }
}
