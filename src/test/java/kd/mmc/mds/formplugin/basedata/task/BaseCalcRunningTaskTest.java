/*
 * Drives BaseCalcRunningTask end to end through a script Runner. Each test writes records as
 * "data" lines and sets the planlocalmodel config. It then runs the task for plan bill 41 with
 * execution scheme 51 and reads back the target version's forecast rows, the scheme's step log and
 * the bill's running log. Most tests share the fixture from base and then change records by
 * writing them again with the same id. Assertions compare the compact strings built by rows and
 * steps, so expected values are written in those formats.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class BaseCalcRunningTaskTest {
    /**
     * Plan bill 41 with no closing brace, so callers can append further keys before closing it. It
     * maps source version 21 to target 22 over a 30-day outlook with dtype 9.
     */
    private static final String BILL = "data mds_rplancal {'id':41,'sourcetype':'mds_vrds','sourcename':21,'predversion':22,"
            + "'changeway':'0','outlookperiod':30,'dtype':9";
    private final Runner r = new Runner();

    /**
     * ISO date the given number of days from today, so fixture dates fall inside or outside the
     * 30-day outlook whatever day the test runs.
     */
    private static String d(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    /**
     * Source data 31 on version 21 has rows at days 1, 2 and 40. The day-40 row lies past the
     * 30-day outlook and is absent from every expected result. The bill argument holds extra keys
     * spliced in before BILL's closing brace.
     */
    private void base(String bill) {
        run("""
                data bd_material {"id":11,"status":"C","offeringcode":900}
                data bd_material {"id":12,"number":"M2","status":"C"}
                data mds_vrds {"id":21,"number":"V1","name":"Source"}
                data mds_vrds {"id":22,"number":"V2","name":"Target"}
                data mds_vrds {"id":23,"number":"V3"}
                data mds_planexec {"id":51,"rplancal":41}
                data mds_data {"id":31,"fcvrnnum":21,"billstatus":"A","detailentity":[{"materialid":11,"datenode":"%s","qty":5},{"materialid":12,"datenode":"%s","qty":10},{"materialid":12,"datenode":"%s","qty":9}]}
                """.formatted(d(1), d(2), d(40)) + BILL + bill + "}");
    }

    private void run(String script) {
        // Runs the script line by line and fails on the first reply containing an "error" key,
        // reporting that line.
        script.lines().forEach(line -> assertTrue(!r.run(line).contains("\"error\""), line));
    }

    /**
     * Writes planlocalmodel as the text true or false on a line before the task line, then passes
     * the bill, task type, scheme and repeat flag to the task.
     */
    private void task(boolean newMode, int type, boolean repeat) {
        run("data mds_sysconfig {'id':1,'number':'planlocalmodel','value':'" + newMode + "'}\ntask " + BaseCalcRunningTask.class.getName()
                + " {'billno':41,'tasktype':" + type + ",'schemeid':51,'repeat':" + repeat + "}");
    }

    /** {material@days from today=quantity, ...} of the version's data. */
    private static String rows(long version) {
        // TreeMap sorts keys so the printed map is stable, e.g. {11@1=2.5, 12@2=4}. Rows without a
        // datenode are skipped, and quantities lose trailing zeros, so 4.000 prints as 4.
        TreeMap<String, String> out = new TreeMap<>();
        QueryServiceHelper.query("mds_data", "detailentity.materialid m, detailentity.datenode d, detailentity.qty q", new QFilter[] { new QFilter("fcvrnnum", "=", version) })
                .stream().filter(row -> row.get("d") != null).forEach(row -> out.put(row.getString("m") + "@" + LocalDate.now().until(
                        LocalDate.parse(row.getString("d").substring(0, 10))).getDays(), row.getBigDecimal("q").stripTrailingZeros().toPlainString()));
        return out.toString();
    }

    private static DynamicObject scheme() {
        return BusinessDataServiceHelper.loadSingle(51L, "mds_planexec");
    }

    /** "step result ... status calcstatus" of the scheme. */
    private static String steps() {
        DynamicObject s = scheme();
        // Builds strings such as "11 21 31 41 51 BC": each log entry's step number and result
        // followed by a space, then the scheme's status and enable fields with no separator.
        return s.getDynamicObjectCollection("execlogeentry").stream().map(e -> e.getString("entrystepseq") + e.getString("entryresult") + " ").reduce("", String::concat)
                + s.getString("status") + s.getString("enable");
    }

    private static String msg(int step) {
        return scheme().getDynamicObjectCollection("execlogeentry").get(step).getString("entrydetailmsg");
    }

    private static String log() {
        // queryOne with no filter reads the running log of the single plan bill in the fixture.
        return QueryServiceHelper.queryOne("mds_rplancal", "runninglog_tag", null).getString("runninglog_tag");
    }

    @Test
    void versionWithQuotasOnBothModes() {
        // Site 5 matches allocateorg 5 in both quotas below. The expectation fits 5 × 50% = 2.5
        // for material 11, through its offering code 900, and 10 × 40% = 4 for material 12.
        base(",'isquota':true,'dummysite':5");
        run("""
                data mds_quotadata {"material":12,"quotatype":"bd_material","status":"C","effectdate":"%1$s","losedate":"%2$s","entryentity":[{"allocateorg":5,"quotamod":40},{"allocateorg":6,"quotamod":60}]}
                data mds_quotadata {"material":900,"quotatype":"bd_productsummary","status":"C","effectdate":"%1$s","losedate":"%2$s","entryentity":[{"allocateorg":5,"quotamod":50}]}
                """.formatted(d(0), d(99)));
        String expected = "{11@1=2.5, 12@2=4}";
        task(false, 0, true);
        assertEquals(expected, rows(22));
        assertEquals("11 21 31 41 51 BC", steps());
        // Target version 22 takes dtype 9 from the bill, and both the sync log and the plan data
        // are written for version 22.
        assertEquals(List.of("9", "22", "22"), List.of(BusinessDataServiceHelper.loadSingle(22L, "mds_vrds").getString("dtype"), QueryServiceHelper.queryOne("mds_syncplanlog", "version", null).getString("version"),
                QueryServiceHelper.queryOne("mds_plandata", "fcvrnnum", null).getString("fcvrnnum")));

        // Deletes every detail row except the source's, so the second pass starts from an empty
        // target and must rebuild the same rows.
        run("sql delete from t_mds_fcdatadtlent where fid <> 31");
        task(true, 1, false);
        assertEquals(expected, rows(22));
        // New mode with task type 1 and repeat off ends with status C instead of B.
        assertEquals("11 21 31 41 51 CC", steps());
    }

    @Test
    void otherSources() {
        base("");
        run("""
                data mds_data {"id":33,"fcvrnnum":23,"detailentity":[{"materialid":11,"datenode":"%1$s","qty":8}]}
                data mds_corl {"id":61,"status":"C","entryentity":[{"srcvrnnum":21,"propt":20},{"srcvrnnum":23,"propt":75}]}
                data mds_setoffsetting {"id":71}
                data mds_fnreport {"setid":71,"setoffverid":23,"materialid":12,"fordate":"%1$s","forecastqty":4,"setoffqty":0}
                data mds_fnreport {"setid":71,"setoffverid":21,"materialid":11,"fordate":"%1$s","forecastqty":3,"setoffqty":0}
                data sm_salorder {"id":81,"billentry":[{"material":11,"deliverydate":"%1$s","qty":20}]}
                data mrp_billfieldtransfer {"id":82,"srcbill":"sm_salorder","entryentity":[{"srcfield":"billentry.material","destfield":"materiel"},{"srcfield":"billentry.deliverydate","destfield":"deliverydate"},{"srcfield":"billentry.qty","destfield":"qty"},{"srcfield":"billentry.material","destfield":"detailentity.materialid"},{"srcfield":"billentry.deliverydate","destfield":"detailentity.datenode"},{"srcfield":"billentry.qty","destfield":"detailentity.qty"}]}
                data mrp_resource_dataconf_rgt {"id":83,"billfieldtransfer":82}
                data mds_deliveryqueryset {"id":84,"resourceentry":[{"resource":83}]}
                data mds_splitcorl {"id":91,"tgtvrnnum":21,"entryentity":[{"srcvrnnum":22,"propt":60},{"srcvrnnum":23,"propt":40}]}
                data mds_data {"id":32,"fcvrnnum":22}
                """.formatted(d(1)));
        // Each case pairs keys appended after BILL with the expected target rows. For mds_corl: 5
        // × 20% + 8 × 75% = 7 for material 11, and 10 × 20% = 2 for material 12. The setoff case
        // takes version 23's fnreport row of 4, and both delivery cases take the order quantity
        // 20.
        String[][] cases = { { "mds_corl','sourcename':61", "{11@1=7, 12@2=2}" },
                { "mds_setoffsetting','sourcename':71,'setoffverid':23", "{12@1=4}" },
                { "mds_deliveryqueryset','sourcename':84", "{11@1=20}" }, { "mrp_resource_dataconf_rgt','sourcename':83", "{11@1=20}" } };
        for (String[] c : cases) {
            for (boolean newMode : new boolean[] { true, false }) {
                // The appended sourcetype and sourcename follow BILL's own keys, so bill 41 is
                // rewritten before each run.
                run(BILL + ",'sourcetype':'" + c[0] + "}");
                task(newMode, 0, false);
                assertEquals(c[1], rows(22), c[0] + newMode);
            }
        }
        // Split rule 91 divides version 21 into 22 at 60% and 23 at 40%: 5 and 10 become 3 and 6
        // on version 22, and 2 and 4 on version 23.
        run(BILL + ",'sourcetype':'mds_splitcorl','sourcename':91,'predversion':null}");
        task(true, 0, false);
        assertEquals(List.of("{11@1=2, 12@2=4}", "{11@1=3, 12@2=6}"), List.of(rows(23), rows(22)));
    }

    @Test
    void splitRelationOnOldModeAndEntryWithoutVersion() {
        base(",'sourcetype':'mds_splitcorl','sourcename':91,'predversion':null");
        String split = "data mds_splitcorl {'id':91,'tgtvrnnum':21,'entryentity':[{'srcvrnnum':22,'propt':60},{'srcvrnnum':23,'propt':40}";
        run("data mds_data {'id':32,'fcvrnnum':22}\ndata mds_data {'id':33,'fcvrnnum':23}\n" + split + "]}");
        task(false, 0, false);
        assertEquals("11 21 31 41 51 CC", steps());
        // Both split targets take dtype 9, and two sync logs are written in total.
        assertEquals(List.of("9", "9", 2), List.of(BusinessDataServiceHelper.loadSingle(22L, "mds_vrds").getString("dtype"),
                BusinessDataServiceHelper.loadSingle(23L, "mds_vrds").getString("dtype"), QueryServiceHelper.query("mds_syncplanlog", "id", null).size()));
        // Adds an entry with zero share and no version; the run must still finish all five steps
        // in both modes.
        run(split + ",{'propt':0}]}");
        for (boolean newMode : new boolean[] { true, false }) {
            task(newMode, 0, false);
            assertEquals("11 21 31 41 51 CC", steps(), "" + newMode);
        }
    }

    @Test
    void failedChecks() {
        String corl = ",'sourcetype':'mds_corl','sourcename':61";
        // Each case holds extra bill keys, a data line that breaks one check, and the message
        // expected in the running log and in the first step entry.
        String[][] cases = { { ",'predversion':null", "", "目标版本为空，请确认。" },
                { corl, "data mds_corl {'id':61,'status':'C'}", "来源版本分录数据为空，请检查。" },
                { ",'sourcename':23", "", "来源版本数据为空，请检查。" },
                { corl, "data mds_corl {'id':61,'status':'C','enable':'0'}", "关联关系单据未启用，请检查。" },
                { corl, "data mds_corl {'id':61,'status':'B'}", "关联关系单据未审核，请检查。" },
                { "", "data mds_vrds {'id':21,'name':'Source','losedate':'" + d(-1) + "'}", "版本“Source”已失效。" },
                { "", "data mds_vrds {'id':22,'name':'Target','enable':'0'}", "版本“Target”已被禁用。" },
                { "", "data bd_material {'id':12,'number':'M2','status':'A'}", "物料M2已不存在。" } };
        for (int i = 0; i < cases.length; i++) {
            base(cases[i][0]);
            run(cases[i][1]);
            // Modes alternate: even cases run in new mode and odd ones in old mode.
            task(i % 2 == 0, 0, false);
            // Every failing case stops after a single entry, step 1 with result 0, and leaves
            // status A and enable D.
            assertEquals(List.of(cases[i][2], "10 AD", cases[i][2]), List.of(log(), steps(), msg(0)));
        }
    }

    @Test
    void oldModeStopAndColumnCap() {
        base(",'outlookperiod':200");
        // With enable E the run writes no step entries and no target rows.
        run("data mds_planexec {'id':51,'rplancal':41,'enable':'E'}");
        task(false, 0, false);
        assertEquals(List.of("AD", "{}"), List.of(steps(), rows(22)));
        StringBuilder days = new StringBuilder();
        // 151 daily nodes, one more than the 150-column cap; the 200-day outlook keeps all of them
        // in range.
        for (int i = 1; i <= 151; i++) {
            days.append(",{'materialid':11,'datenode':'").append(d(i)).append("','qty':1}");
        }
        // Also rewrites scheme 51 without enable E so the next run proceeds.
        run("data mds_data {'id':31,'fcvrnnum':21,'detailentity':[" + days.substring(1) + "]}\ndata mds_planexec {'id':51,'rplancal':41}");
        task(false, 0, false);
        // Steps 1 and 2 succeed and step 3 fails. A fourth entry, step 1 with a null result,
        // carries detail naming the task class.
        assertEquals(List.of("分录时间节点超过150列。", "11 21 30 1null AD"), List.of(log(), steps()));
        assertTrue(msg(3).contains("BaseCalcRunningTask"));
    }
}
