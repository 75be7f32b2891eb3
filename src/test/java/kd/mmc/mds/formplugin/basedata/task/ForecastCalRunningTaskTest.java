/*
 * Exercises ForecastCalRunningTask through the script Runner. base lays down materials, versions,
 * source data 31 on version 21, scheme 51 and forecast plan 41 that copies version 21 into version
 * 22. task then sets the forecastlocalmodel config and runs the task for plan 41 and scheme 51.
 * Results are read back as material@date to quantity maps from a target version, along with the
 * scheme's status, calstatus and step log and the plan's running log. The tests cover version,
 * integration, split, delivery-set and data-configuration sources on both pipelines, failed
 * pre-checks, the 150-column cap and weekly columns.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ForecastCalRunningTaskTest {
    private final Runner r = new Runner();

    private static String d(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /** Materials 11, 12; versions 21 (source), 22 (target), 23; V1's data; plan 41 from V1 to V2; scheme 51. */
    private void base(String plan) {
        run("""
                data bd_material {"id": 11, "number": "M1", "status": "C", "enable": "1"}
                data bd_material {"id": 12, "number": "M2", "status": "C", "enable": "1"}
                data mds_vrds {"id": 21, "number": "V1", "name": "Source", "status": "C"}
                data mds_vrds {"id": 22, "number": "V2", "name": "Target", "status": "C"}
                data mds_vrds {"id": 23, "number": "V3", "name": "Other", "status": "C"}
                data mds_forecastcal {"id": 51}
                """);
        run("data mds_data {\"id\": 31, \"fcvrnnum\": 21, \"billstatus\": \"C\", \"detailentity\": [{\"materialid\": 11, \"datenode\": \"%s\", \"qty\": 5}, {\"materialid\": 12, \"datenode\": \"%s\", \"qty\": 7}, {\"materialid\": 12, \"datenode\": \"%s\", \"qty\": 9}]}"
                .formatted(d(1), d(2), d(40)));
        run("data mds_forecastcalplan {\"id\": 41, \"billno\": \"P1\", \"billstatus\": \"C\", \"sourcetype\": \"mds_vrds\", \"forecast\": 21, \"predversion\": 22, \"changeway\": \"0\", \"outlookperiod\": 30, " + plan + "}");
    }

    private void run(String script) {
        // Runs the script line by line and fails on the first reply containing an "error" key,
        // reporting that line.
        script.lines().forEach(line -> assertTrue(!r.run(line).contains("\"error\""), line));
    }

    private void task(boolean local, boolean repeat) {
        // The config stores the negation of local, so local=true writes "false". It runs before
        // the task line.
        run("data mds_sysconfig {\"id\": 1, \"number\": \"forecastlocalmodel\", \"value\": \"" + !local + "\"}");
        run("task kd.mmc.mds.formplugin.basedata.task.ForecastCalRunningTask {\"calplanid\": 41, \"schemeid\": 51, \"repeat\": " + repeat + "}");
    }

    /** The version's forecast data: "material@date" to quantity. */
    private static Map<String, String> rows(long version) {
        Map<String, String> out = new TreeMap<>();
        // Keys use java.sql.Date's ISO text so they match d(n); a TreeMap compares equal to a
        // Map.of holding the same entries.
        QueryServiceHelper.query("mds_data", "detailentity.materialid m, detailentity.datenode d, detailentity.qty q",
                new QFilter[] { new QFilter("fcvrnnum", "=", version) }).forEach(row -> out.put(row.getString("m") + "@"
                        + new java.sql.Date(row.getDate("d").getTime()), row.getBigDecimal("q").stripTrailingZeros().toPlainString()));
        return out;
    }

    private static DynamicObject scheme() {
        return BusinessDataServiceHelper.loadSingle(51L, "mds_forecastcal");
    }

    private static List<String> steps() {
        // Each entry is the step number joined to its result, e.g. "31" for step 3 with result 1,
        // or "1null" for an entry with no result.
        return scheme().getDynamicObjectCollection("execlogeentry").stream()
                .map(s -> s.getString("entrystepseq") + s.getString("entryresult")).toList();
    }

    private static String runninglog() {
        return BusinessDataServiceHelper.loadSingle(41L, "mds_forecastcalplan").getString("runninglog");
    }

    @Test
    void versionSourceRunsOnBothPipelinesAndSyncsThePlanData() {
        base("\"calstatus\": \"1\"");
        // Takes the modify lock on plan 41 before the run. Later, a require under a different
        // request context returns true, which shows the lock was not left held.
        MutexHelper.require(null, "mds_forecastcalplan", 41L, "modify", new StringBuilder());
        task(false, false);
        // The day-40 row falls outside the outlook; the other two rows are copied unchanged.
        assertEquals(Map.of("11@" + d(1), "5", "12@" + d(2), "7"), rows(22));
        assertEquals("C", scheme().getString("status"));
        assertEquals("C", scheme().getString("calstatus"));
        assertEquals(List.of("11", "21", "31", "41"), steps());
        DynamicObject log = QueryServiceHelper.queryOne("mds_syncplanlog", "version, direction, plandata", null);
        assertEquals("22", log.getString("version"));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(log.getLong("plandata"), "mds_plandata");
        // The synced plan data's second date column has key qty2, and its second row holds
        // material 12's 7.
        assertEquals("qty2", plan.getDynamicObjectCollection("dateentity").get(1).getString("fieldkey"));
        assertEquals(new java.math.BigDecimal("7"), plan.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("qty2").stripTrailingZeros());
        RequestContext.set(new RequestContext(2L, 1L));
        assertTrue(MutexHelper.require(null, "mds_forecastcalplan", 41L, "modify", new StringBuilder()));

        // Clears the target rows so the repeat run in local mode must rebuild them. That run
        // leaves status A instead of C and adds a second sync log.
        run("sql delete from t_mds_fcdatadtlent where fid <> 31");
        task(true, true);
        assertEquals(Map.of("11@" + d(1), "5", "12@" + d(2), "7"), rows(22));
        assertEquals("A", scheme().getString("status"));
        assertEquals(List.of("11", "21", "31", "41"), steps());
        assertEquals(2, QueryServiceHelper.query("mds_syncplanlog", "id", null).size());
    }

    @Test
    void integrationRuleAddsWeightedVersions() {
        base("\"calstatus\": \"1\", \"sourcetype\": \"mds_corl\", \"forecast\": 61");
        run("data mds_data {\"id\": 33, \"fcvrnnum\": 23, \"detailentity\": [{\"materialid\": 11, \"datenode\": \"%s\", \"qty\": 8}]}".formatted(d(1)));
        run("data mds_corl {\"id\": 61, \"name\": \"R\", \"status\": \"C\", \"entryentity\": [{\"srcvrnnum\": 21, \"propt\": 20}, {\"srcvrnnum\": 23, \"propt\": 75}]}");
        for (boolean local : new boolean[] { false, true }) {
            task(local, false);
            // Weighted sum: 5 × 20% + 8 × 75% = 7 for material 11 on day 1, and 7 × 20% = 1.4 for
            // material 12 on day 2, since version 23 has no material 12 row.
            assertEquals(Map.of("11@" + d(1), "7", "12@" + d(2), "1.4"), rows(22));
            assertEquals("C", scheme().getString("calstatus"));
        }
    }

    @Test
    void splitRuleDealsItsVersionOutByShareAndDataRange() {
        base("\"sourcetype\": \"mds_splitcorl\", \"forecast\": 71, \"predversion\": null");
        // The bd_material entity record lets the first entry filter by number = 'M1'.
        run("""
                data bos_entityobject {"id": "bd_material", "number": "bd_material"}
                data mds_splitcorl {"id": 71, "number": "S", "status": "C", "tgtvrnnum": 21, "entryentity": [{"srcvrnnum": 22, "srcentity": "bd_material", "datafs_tag": "{\\"exprDesc\\": \\"number = 'M1'\\"}", "propt": 100}, {"srcvrnnum": 23, "propt": 30}]}
                """);
        task(false, false);
        // Version 22 gets only M1, at 100%, giving 5. Version 23 gets 30% of both rows, 1.5 and
        // 2.1, and one plan data record exists per target.
        assertEquals(Map.of("11@" + d(1), "5"), rows(22));
        assertEquals(Map.of("11@" + d(1), "1.5", "12@" + d(2), "2.1"), rows(23));
        assertEquals(2, QueryServiceHelper.query("mds_plandata", "id", null).size());
        // Rewritten rule with a versionless entry at zero share. Old mode still ends with
        // calstatus C, but local mode fails with the empty-target message and calstatus D.
        run("data mds_splitcorl {\"id\": 71, \"status\": \"C\", \"tgtvrnnum\": 21, \"entryentity\": [{\"srcvrnnum\": 23, \"propt\": 30}, {\"propt\": 0}]}");
        task(false, false);
        assertEquals("C", scheme().getString("calstatus"));
        task(true, false);
        assertEquals("目标版本为空，请确认。", runninglog());
        assertEquals("D", scheme().getString("calstatus"));
    }

    @Test
    void deliverySetAndDataConfigurationFetchTheirSourceBills() {
        // Delivery set 84 reads sales order 81 through resource 83, whose field transfer maps onto
        // plain materiel, deliverydate and qty fields.
        base("\"calstatus\": \"1\", \"sourcetype\": \"mds_deliveryqueryset\", \"forecast\": 84");
        run(("data sm_salorder {\"id\": 81, \"billentry\": [{\"material\": 11, \"deliverydate\": \"%s\", \"qty\": 20}, "
                + "{\"material\": 11, \"deliverydate\": \"%s\", \"qty\": 5}, {\"material\": 12, \"deliverydate\": \"%s\", \"qty\": 30}]}").formatted(d(1), d(1), d(3)));
        // The set's resource entry filters on qty > 10. Transfer 85, reached through resource 86,
        // maps straight onto mds_data detail fields and has no filter.
        run("""
                data mrp_billfieldtransfer {"id": 82, "srcbill": "sm_salorder", "entryentity": [{"srcfield": "billentry.material", "destfield": "materiel"}, {"srcfield": "billentry.deliverydate", "destfield": "deliverydate"}, {"srcfield": "billentry.qty", "destfield": "qty"}]}
                data mrp_resource_dataconf_rgt {"id": 83, "billfieldtransfer": 82}
                data mds_deliveryqueryset {"id": 84, "number": "D", "resourceentry": [{"resource": 83, "datafs_tag": "{\\"exprDesc\\": \\"qty > 10\\"}"}]}
                data mrp_billfieldtransfer {"id": 85, "srcbill": "sm_salorder", "destbill": "mds_data", "entryentity": [{"srcfield": "billentry.material", "destfield": "detailentity.materialid"}, {"srcfield": "billentry.deliverydate", "destfield": "detailentity.datenode"}, {"srcfield": "billentry.qty", "destfield": "detailentity.qty"}]}
                data mrp_resource_dataconf_rgt {"id": 86, "billfieldtransfer": 85}
                """);
        task(false, false);
        // The 5 on day 1 fails qty > 10, so material 11 keeps only 20.
        assertEquals(Map.of("11@" + d(1), "20", "12@" + d(3), "30"), rows(22));
        // Plan 41 is rewritten to use data configuration 86 and then run in local mode.
        run("data mds_forecastcalplan {\"id\": 41, \"billno\": \"P1\", \"billstatus\": \"C\", \"sourcetype\": \"mrp_resource_dataconf_rgt\", \"forecast\": 86, \"predversion\": 22, \"changeway\": \"0\", \"outlookperiod\": 30}");
        task(true, false);
        // Without a filter the two day-1 lines sum: 20 + 5 = 25.
        assertEquals(Map.of("11@" + d(1), "25", "12@" + d(3), "30"), rows(22));
    }

    @Test
    void eachFailedCheckLeavesItsMessageAndAnErrorScheme() {
        String delivery = "\"calstatus\": \"1\", \"sourcetype\": \"mds_deliveryqueryset\", \"forecast\": 84";
        // Each case holds plan keys, a data line that breaks one check, and the message expected
        // in the running log and the first step entry. The last two cases both expect the message
        // for a delivery set with no resource entries.
        String[][] cases = {
                { "\"calstatus\": \"0\"", "", "预测计算方案：P1已禁用。" },
                { "\"billstatus\": \"A\"", "", "预测计算方案：P1尚未提交。" },
                { "\"predversion\": null", "", "目标版本为空，请确认。" },
                { "", "data mds_vrds {\"id\": 22, \"name\": \"Target\", \"status\": \"C\", \"enable\": \"0\"}", "版本：Target已被禁用。" },
                { "", "data mds_vrds {\"id\": 22, \"name\": \"Target\", \"status\": \"C\", \"losedate\": \"" + d(-1) + "\"}", "版本：Target已失效。" },
                { "", "data bd_material {\"id\": 12, \"number\": \"M2\", \"status\": \"A\", \"enable\": \"1\"}", "物料：[M2]已不存在。" },
                { delivery, "data mds_deliveryqueryset {\"id\": 84, \"number\": \"D\"}", "发货查询方案：D没有取数资源。" },
                { delivery, "", "发货查询方案：D没有取数资源。" } };
        for (int i = 0; i < cases.length; i++) {
            // An empty first column falls back to calstatus 1, so only the second column's data
            // line breaks a check.
            base(cases[i][0].isEmpty() ? "\"calstatus\": \"1\"" : cases[i][0]);
            run(cases[i][1]);
            // Odd cases run on the local pipeline and even ones on the other.
            task(i % 2 == 1, false);
            assertEquals(cases[i][2], runninglog());
            assertEquals("A", scheme().getString("status"));
            assertEquals("D", scheme().getString("calstatus"));
            // Every failure leaves exactly one entry: step 1 with result 0.
            assertEquals(List.of("10"), steps());
            assertEquals(cases[i][2], scheme().getDynamicObjectCollection("execlogeentry").get(0).getString("entrydetailmsg"));
        }
    }

    @Test
    void changeWayColumnCapAndWeeklyColumns() {
        // changeway 1 with existing target data 32. Day 1 comes back as the source's 5 in place of
        // 100, and the day-5 row, which no source row covers, is kept.
        base("\"calstatus\": \"1\", \"changeway\": \"1\"");
        run("data mds_data {\"id\": 32, \"fcvrnnum\": 22, \"detailentity\": [{\"materialid\": 11, \"datenode\": \"%s\", \"qty\": 100}, {\"materialid\": 12, \"datenode\": \"%s\", \"qty\": 1}]}".formatted(d(1), d(5)));
        task(true, false);
        assertEquals(Map.of("11@" + d(1), "5", "12@" + d(2), "7", "12@" + d(5), "1"), rows(22));
        // Plan back to changeway 0 with a 200-day outlook, so all 151 daily nodes below stay in
        // range and exceed the 150-column cap.
        run("data mds_forecastcalplan {\"id\": 41, \"billno\": \"P1\", \"billstatus\": \"C\", \"sourcetype\": \"mds_vrds\", \"forecast\": 21, \"predversion\": 22, \"changeway\": \"0\", \"outlookperiod\": 200}");
        StringBuilder days = new StringBuilder();
        for (int i = 1; i <= 151; i++) {
            days.append(i > 1 ? ", " : "").append("{\"materialid\": 11, \"datenode\": \"").append(d(i)).append("\", \"qty\": 1}");
        }
        run("data mds_data {\"id\": 31, \"fcvrnnum\": 21, \"detailentity\": [" + days + "]}");
        task(true, false);
        assertEquals("分录时间节点超过150列。", runninglog());
        assertEquals("D", scheme().getString("calstatus"));
        List<DynamicObject> logs = scheme().getDynamicObjectCollection("execlogeentry");
        // Step 3 fails, and a fourth entry, step 1 with no result, holds detail naming the task
        // class.
        assertEquals(List.of("11", "21", "30", "1null"), steps());
        assertTrue(logs.get(3).getString("entrydetailmsg").contains("ForecastCalRunningTask"));

        // Target version with cytype 1: the same 151 nodes now run through, and the plan data
        // columns are grouped by week.
        run("data mds_vrds {\"id\": 22, \"number\": \"V2\", \"name\": \"Target\", \"status\": \"C\", \"cytype\": \"1\"}");
        task(true, false);
        assertEquals("C", scheme().getString("calstatus"));
        assertEquals(151, rows(22).size());
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[0]);
        DynamicObject week = plan.getDynamicObjectCollection("dateentity").get(1);
        // The second date column starts on a Monday, and the first row holds 7 in it, matching
        // seven daily quantities of 1.
        assertEquals(DayOfWeek.MONDAY, new java.sql.Date(week.getDate("targetdate").getTime()).toLocalDate().getDayOfWeek());
        assertEquals(7, plan.getDynamicObjectCollection("entryentity").get(0).getBigDecimal(week.getString("fieldkey")).intValue());
    }
}
