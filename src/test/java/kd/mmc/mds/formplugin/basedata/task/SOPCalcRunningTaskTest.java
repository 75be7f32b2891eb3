/*
 * Runs SOPCalcRunningTask against plan calculation logs. calc writes a SOP scheme and a log in
 * state A whose id is the scheme id plus 100, then runs the task on that log. Results are checked
 * on the target versions' plan data, printed as qty1/qty2 per row. They are also checked on the
 * log's status, progress, step count and step entries, and on the opened log form's progress bar
 * and label. Source data uses fixed 2031 dates.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class SOPCalcRunningTaskTest {
    private final Runner r = new Runner();

    /** Materials 11, 12; versions 21 (S1) and 23 (S2) with forecast data; targets 22 (T1), 24 (T2), 25 (T3). */
    private void base() {
        """
                data bd_material {"id": 11, "number": "M1"}
                data bd_material {"id": 12, "number": "M2"}
                data mds_vrds {"id": 21, "number": "S1"}
                data mds_vrds {"id": 22, "number": "T1"}
                data mds_vrds {"id": 23, "number": "S2"}
                data mds_vrds {"id": 24, "number": "T2"}
                data mds_vrds {"id": 25, "number": "T3"}
                data mds_data {"id": 31, "fcvrnnum": 21, "detailentity": [{"materialid": 11, "datenode": "2031-03-01", "qty": 5}, {"materialid": 11, "datenode": "2031-03-01", "qty": 2}, {"materialid": 12, "datenode": "2031-04-01", "qty": 7}]}
                data mds_data {"id": 32, "fcvrnnum": 23, "detailentity": [{"materialid": 11, "datenode": "2031-03-01", "qty": 10}]}
                data mds_corl {"id": 61, "tgtvrnnum": 24, "entryentity": [{"srcvrnnum": 21, "propt": 50}, {"srcvrnnum": 23, "propt": 20}]}
                data sm_salorder {"id": 71, "billentry": [{"material": 12, "deliverydate": "2031-05-01", "qty": 4}, {"material": 12, "deliverydate": "2031-05-01", "qty": 6}]}
                data mrp_billfieldtransfer {"id": 72, "srcbill": "sm_salorder", "entryentity": [{"srcfield": "billentry.material", "destfield": "detailentity.materialid"}, {"srcfield": "billentry.deliverydate", "destfield": "detailentity.datenode"}, {"srcfield": "billentry.qty", "destfield": "detailentity.qty"}]}
                data mrp_resource_dataconf_rgt {"id": 73, "billfieldtransfer": 72}
                """.lines().forEach(this::run);
    }

    /**
     * Runs a single line and returns the reply; a reply containing an "error" key fails the test
     * with the reply as message.
     */
    private String run(String line) {
        String out = r.run(line);
        assertTrue(!out.contains("\"error\""), out);
        return out;
    }

    /** A scheme and its log (id + 100), then the task on the log. */
    private void calc(long id, String scheme) {
        run("data mds_sopcalcscheme {\"id\": " + id + ", " + scheme + "}");
        // Scheme 41 gets log 141; later assertions read logs by these ids.
        run("data mds_plancalclog {\"id\": " + (id + 100) + ", \"calcscheme\": " + id + ", \"calculatestatus\": \"A\"}");
        run("task kd.mmc.mds.formplugin.basedata.task.SOPCalcRunningTask {\"logid\": " + (id + 100) + ", \"entityNum\": \"mds_sopcalcscheme\"}");
    }

    /** The version's plan data: "material:qty1/qty2" per row, and its column dates. */
    private static String plan(String version) {
        // Plan data rows for the version number, each "number:qty1/qty2", joined by spaces, e.g.
        // "M1:7/0 M2:0/7".
        return QueryServiceHelper.query("mds_plandata", "entryentity.material.number m, entryentity.qty1 a, entryentity.qty2 b",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("fcvrnnum.number", "=", version) }).stream()
                .map(q -> q.getString("m") + ":" + q.getBigDecimal("a").stripTrailingZeros().toPlainString() + "/"
                        + q.getBigDecimal("b").stripTrailingZeros().toPlainString()).collect(Collectors.joining(" "));
    }

    /** The log's status, percent and steps as "seq result [message]". */
    private static String log(long id) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "mds_plancalclog");
        // Builds e.g. "C 100% of 3: 11, 21, 31"; a step's message follows after a space only when
        // it is not null.
        return log.getString("calculatestatus") + " " + log.getInt("calculatepro") + "% of " + log.getInt("stepcount") + ": "
                + log.getDynamicObjectCollection("execlogeentry").stream().map(s -> s.getString("entrystepseq") + s.getString("entryresult")
                        + (s.getString("entrydetailmsg") == null ? "" : " " + s.getString("entrydetailmsg"))).collect(Collectors.joining(", "));
    }

    @Test
    void eachSourceKindFillsTheTargetPlanDataAndTheLogEndsInSuccess() {
        base();
        calc(41, "\"stype\": \"7\", \"sourcetype\": \"mds_vrds\", \"sourcename\": 21, \"predversion\": 22");
        calc(42, "\"stype\": \"1\", \"sourcetype\": \"mds_corl\", \"sourcename\": 61, \"predversion\": 24");
        calc(43, "\"stype\": \"6\", \"sourcetype\": \"mrp_resource_dataconf_rgt\", \"sourcename\": 73, \"predversion\": 25");
        assertEquals("M1:7/0 M2:0/7", plan("T1"));
        assertEquals("M1:5.5/0 M2:0/3.5", plan("T2"));
        assertEquals("M2:10/0", plan("T3"));
        for (long id : List.of(141L, 142L, 143L)) {
            assertEquals("C 100% of 3: 11, 21, 31", log(id));
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(141L, "mds_plancalclog");
        // The start date is set and the end date is not before it.
        assertTrue(log.getDate("startdate") != null && !log.getDate("enddate").before(log.getDate("startdate")));
        run("open mds_plancalclog 141");
        assertEquals(100, r.top().state("progressbarap").get("percent"));
        assertEquals("运行成功", r.top().state("labelap").get("text"));
    }

    @Test
    void aSchemeThatCannotRunEndsTheLogInFailure() {
        base();
        // Scheme 44 has no target version, and scheme 45 has stype 0 with no source.
        calc(44, "\"stype\": \"7\", \"sourcetype\": \"mds_vrds\", \"sourcename\": 21");
        calc(45, "\"stype\": \"0\", \"predversion\": 22");
        // Log 146 names no scheme at all.
        run("data mds_plancalclog {\"id\": 146, \"calculatestatus\": \"A\"}");
        run("task kd.mmc.mds.formplugin.basedata.task.SOPCalcRunningTask {\"logid\": 146}");
        // Each failure stops at step 1 with 0% progress and status D.
        assertEquals("D 0% of 3: 10 目标版本为空，请确认。", log(144));
        assertEquals("D 0% of 3: 10 来源为空，请确认。", log(145));
        assertEquals("D 0% of 3: 10 计算方案不存在。", log(146));
        run("open mds_plancalclog 144");
        assertEquals("运行失败", r.top().state("labelap").get("text"));
        assertEquals("rgba(255,0,0,0.7)", r.top().state("progressbarap").get("fc"));
        // a step that throws: more date nodes than plan data columns
        run("data mds_data {\"id\": 33, \"fcvrnnum\": 23, \"detailentity\": [" + java.util.stream.IntStream.range(0, 151)
                .mapToObj(i -> "{\"materialid\": 11, \"datenode\": \"" + java.time.LocalDate.of(2031, 1, 1).plusDays(i) + "\", \"qty\": 1}")
                .collect(Collectors.joining(",")) + "]}");
        calc(47, "\"stype\": \"7\", \"sourcetype\": \"mds_vrds\", \"sourcename\": 23, \"predversion\": 22");
        // Two of three steps complete before the cap is hit: 2 of 3 as a whole percent is 66, and
        // the status is E.
        assertEquals("E 66% of 3: 11, 21, 30 分录时间节点超过150列。", log(147));
    }

    @Test
    void missingParametersAreReportedWithoutStoppingTheHost() {
        // An empty parameter object: the reply carries the business exception text with log id 0
        // and an empty entity name.
        String out = r.run("task kd.mmc.mds.formplugin.basedata.task.SOPCalcRunningTask {}");
        assertTrue(out.contains("KDBizException: 计算日志“0”不存在，计算方案实体：“”。"), out);
        // A following data line still succeeds, so the host keeps running after the exception.
        run("data mds_vrds {\"id\": 21, \"number\": \"S1\"}");
    }
}
