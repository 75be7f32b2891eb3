/*
 * Runs the split calculation task directly through the Runner with a parameter map, then checks
 * the plan data it writes into the target version. Calls missing a parameter change nothing, an
 * unaudited source is refused, and operation key 1 merges into the existing target while key 0
 * rebuilds it. A version with no split rule to the target is refused.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class PlanDataSplitCalcTaskTest {
    private final Runner r = new Runner();

    private String task(int id, String params) {
        // The params text is a JSON fragment appended after the number and the id.
        return r.run("task kd.mmc.mds.formplugin.PlanDataSplitCalcTask {'number': 'mds_mdsplandata', 'id': " + id + ", " + params + "}");
    }

    /** The target plan data (not audited) shows each pattern. Ids past int range reach the task as Longs, as the host's. */
    private void has(String... patterns) {
        // Double quotes become single quotes so patterns need no escaping. The search starts at
        // the first unaudited record (bill status A), which is the target.
        String dump = r.run("dump mds_mdsplandata").replace('"', '\'');
        String target = dump.substring(dump.indexOf("'billstatus':'A'"));
        for (String p : patterns) {
            // (?s) lets '.' also match line breaks in the dump.
            assertTrue(target.matches("(?s).*" + p + ".*"), p + " in " + target);
        }
    }

    @Test
    void splitsIntoTheTarget() {
        // 3000000011 exceeds Integer.MAX_VALUE (2147483647), so these ids reach the task as Longs.
        r.run("data mds_splitcorl {'id': 21, 'tgtvrnnum': 3000000011, 'entryentity': [{'srcvrnnum': 3000000012, 'propt': 40}]}");
        r.run("data mds_mdsplandata {'id': 31, 'fcvrnnum': 3000000011, 'billstatus': 'C', 'entryentity': [{'material': 501, 'qty1': 10, 'qty2': 5}],"
                + " 'dateentity': [{'fieldkey': 'qty1', 'targetdate': '2030-01-01'}, {'fieldkey': 'qty2', 'targetdate': '2030-01-08'}]}");
        r.run("data mds_mdsplandata {'id': 32, 'fcvrnnum': 3000000012, 'entryentity': [{'material': 502, 'qty1': 7}],"
                + " 'dateentity': [{'fieldkey': 'qty1', 'targetdate': '2030-01-08'}]}");
        String before = r.run("dump mds_mdsplandata");
        // Each of the three calls lacks one of splittarget, fcvrnnum or operationKey, and the dump
        // must stay unchanged.
        task(31, "'splittarget': 3000000012, 'operationKey': '1'");
        task(31, "'fcvrnnum': 3000000011, 'operationKey': '1'");
        task(31, "'fcvrnnum': 3000000011, 'splittarget': 3000000012");
        assertEquals(before, r.run("dump mds_mdsplandata"));
        assertTrue(task(32, "'fcvrnnum': 3000000011, 'splittarget': 3000000012, 'operationKey': '1'").contains("计划数据未审核，不能分解。"));
        // Merge at 40 percent: source qty1 (2030-01-01) becomes a new target column qty2 with 10 ×
        // 0.4 = 4. Source qty2 (2030-01-08) lands in the target's qty1 column with 5 × 0.4 = 2,
        // giving summary 6 beside the kept 502 row of 7.
        task(31, "'fcvrnnum': 3000000011, 'splittarget': 3000000012, 'operationKey': '1'");
        has("'fieldkey':'qty2','id':\\d+,'seq':2,'targetdate':'2030-01-01'", "'material':'502','qty1':'7','seq':1}",
                "'material':'501','qty1':'2','qty2':'4','seq':2,'summary':'6'}");
        // Key 0 rebuilds the target: date columns follow the source order, and the single 501 row
        // holds 4 and 2.
        task(31, "'fcvrnnum': 3000000011, 'splittarget': 3000000012, 'operationKey': '0'");
        has("'dateentity':\\[\\{'fieldkey':'qty1','id':\\d+,'seq':1,'targetdate':'2030-01-01'",
                "'entryentity':\\[\\{'id':\\d+,'material':'501','qty1':'4','qty2':'2','seq':1,[^\\]]*\\]");
        assertTrue(task(31, "'fcvrnnum': 3000000011, 'splittarget': 3000000013, 'operationKey': '0'").contains("没有该版本分解到目标版本的拆分规则。"));
    }
}
