/*
 * Tests the demand plan calculation form. It covers layout and field rules per source type stype,
 * and lookups whose lists depend on fields chosen earlier. It also covers the schedule setting
 * dialog, whose returned settings are stored on the record and turned into schedule plans with
 * cron expressions. DATA seeds version groups, versions, MDS relations, plan groups for two orgs,
 * and an offset setting that a report links to version 23.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.host.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.QueryServiceHelper;

class PurCalcsDemandPlanPluginTest {
    private static final String DATA = """
            data mds_vrdsgroup {"id":1,"number":"1"}
            data mds_vrdsgroup {"id":2,"number":"0"}
            data mds_vrds {"id":21,"group":1}
            data mds_vrds {"id":22,"number":"V2","group":1,"org":5}
            data mds_vrds {"id":23,"group":2}
            data mds_corl {"id":61,"tgtvrnnum":22,"corltype":"MDS"}
            data mds_corl {"id":62,"tgtvrnnum":21,"corltype":"MDS"}
            data mds_plangroup {"id":7,"createorg":5}
            data mds_plangroup {"id":8,"createorg":6}
            data mds_setoffsetting {"id":71}
            data mds_fnreport {"setid":71,"setoffverid":23}
            """;
    private final Runner runner = new Runner();

    private FormView run(String script) {
        script.lines().forEach(runner::run);
        return runner.top();
    }

    /** Ids listed, or "cancelled". */
    private Object f7(String field) {
        // A lookup that the form refuses returns text containing "cancelled"; otherwise the lookup
        // rows' primary keys are listed.
        return runner.run("f7 " + field).contains("cancelled") ? "cancelled" : runner.top().lookupRows().stream().map(r -> r.getPkValue()).toList();
    }

    /** "key.state" of the view, or the value. */
    private static List<Object> seen(FormView v, String... keys) {
        // "sourcename.caption" splits on the dot into the control key and the state key; a key
        // without a dot reads the model value.
        return Arrays.stream(keys).map(k -> k.contains(".") ? v.state(k.split("\\.")[0]).get(k.split("\\.")[1]) : v.getModel().getValue(k)).toList();
    }

    @Test
    void layoutAndEdits() {
        // A stored type 3 with quota and calstatus B shows the offset caption, setoffverid and
        // dummysite, hides the checkbox, and leaves only disable enabled.
        FormView v = run("data mds_rplancal {'id':41,'stype':'3','isquota':true,'calstatus':'B'}\nopen mds_rplancal 41");
        assertEquals(List.of("预测冲减定义", true, true, false, false, true), seen(v, "sourcename.caption", "setoffverid.visible",
                "dummysite.visible", "billstatuscheckbox.visible", "enable.enabled", "disable.enabled"));
        run("click disable");
        assertEquals(List.of(true, false), seen(v, "enable.enabled", "disable.enabled"));
        // Type 7 switches to split rules: it hides and relaxes predversion, clears predversion and
        // sourcename, and sets deduct_h to zero. After bomtype 1, openlv is required.
        run("set stype 2\nset isquota false\nset predversion 22\nset sourcename 23\nset stype 7\nset bomtype 1\nset deduct 1");
        assertEquals(Arrays.asList("需求计划拆分规则", false, false, false, false, true, "mds_splitcorl", null, null, BigDecimal.ZERO),
                seen(v, "sourcename.caption", "predversion.visible", "predversion.mustInput", "setoffverid.visible", "dummysite.visible",
                        "openlv.mustInput", "sourcetype", "predversion", "sourcename", "deduct_h"));
        LocalDate today = LocalDate.now();
        // Type 5 selects the resource configuration with processmode "4", and predversion becomes
        // visible and required. The start dates set here do not stay.
        run("set stype 5\nset start " + today.minusDays(1) + "\nset end " + today);
        assertEquals(Arrays.asList("mrp_resource_dataconf_rgt", "4", null, true, true),
                seen(v, "sourcetype", "processmode", "start", "predversion.visible", "predversion.mustInput"));
        run("set start " + today.plusDays(1));
        assertEquals(null, v.getModel().getValue("start"));
        v = run("data mds_rplancal {'id':42,'stype':'7','sourcetype':'mds_splitcorl'}\nopen mds_rplancal 42");
        assertEquals(List.of("需求计划拆分规则", false, false), seen(v, "sourcename.caption", "predversion.visible", "predversion.mustInput"));
    }

    @Test
    void lookups() {
        // Before a target version is set, the plan group and offset version lookups are both
        // refused.
        FormView v = run(DATA + "open mds_rplancal\nset stype 2");
        assertEquals(List.of("cancelled", "cancelled"), List.of(f7("plangrp"), f7("setoffverid")));
        run("set predversion 21");
        // With target 21, the source lookup lists 23 and the plan group lookup is still refused.
        // The three errors come from the three refused lookups in order; version 21 has no org,
        // hence the last one.
        assertEquals(List.of(List.of(23L), "cancelled"), List.of(f7("sourcename"), f7("plangrp")));
        assertEquals(List.of("error: 请选择“目标版本”。", "error: 请选择“来源版本”。", "error: “使用组织”为空。"), v.getMessages());
        run("set predversion 22\nset stype 1");
        // Type 1 lists the MDS relations targeting 22, which is 61 only, since 62 targets 21.
        assertEquals(List.of(61L), f7("sourcename"));
        run("set sourcename 61");
        // Once relation 61 is chosen, the target lookup offers only its target 22. The plan group
        // lookup offers only groups of org 5, the org of version 22, which is group 7.
        assertEquals(List.of(List.of(22L), List.of(7L)), List.of(f7("predversion"), f7("plangrp")));
        run("set stype 3\nset sourcename 71");
        // Offset setting 71 is linked by the report to version 23, so that is the only offset
        // version listed.
        assertEquals(List.of(23L), f7("setoffverid"));
    }

    @Test
    void scheduleSettings() {
        FormView v = run(DATA + """
                data bd_material {"id":11,"status":"C"}
                data mds_data {"id":31,"fcvrnnum":21,"detailentity":[{"materialid":11,"datenode":"%s","qty":5}]}
                data mds_rplancal {"id":41,"sourcename":21,"predversion":22,"outlookperiod":9,"repeat":true,"daysofweek":"2"}
                open mds_rplancal 41
                """.formatted(LocalDate.now().plusDays(1)));
        run("click calculatesetting");
        Map<?, ?> params = (Map<?, ?>) v.getShown().get(0).get("params");
        assertEquals(List.of(41L, true, "2"), List.of(params.get("id"), params.get("repeat"), params.get("daysofweek")));
        // predtime 30600 s = 8 h 30 min, giving "0 30 8". Weekdays 1 and 7 are stored as "1,7" but
        // scheduled as 2 and 1.
        run("close {'op':0,'runningtype':'1','predtime':30600,'repeattype':'0','repeat':true,'daysofweek':['1','7']}");
        PlanInfo plan = Session.get().getScheduleManager().getPlans().values().iterator().next();
        assertEquals(List.of("1,7", "0 30 8 ? * 2,1"), List.of(v.getModel().getValue("daysofweek"), plan.getCronExpression()));
        // Closing with op 1 stores "5" as daysofmon. Afterwards there are two plan execution
        // records and two mds_data detail rows, and still a single schedule plan.
        run("click calculatesetting\nclose {'op':1,'runningtype':'0','repeattype':'1','repeat':false,'daysofmon':['5']}");
        assertEquals("5", v.getModel().getValue("daysofmon"));
        assertEquals("[{enable=null, status=A}, {enable=C, status=C}]", QueryServiceHelper.query("mds_planexec", "status,enable", null).toString()
                .replaceAll("mds_planexec", ""));
        assertEquals(2, QueryServiceHelper.query("mds_data", "detailentity.qty", null).size());
        assertEquals(1, Session.get().getScheduleManager().getPlans().size());
        run("click calculatesetting\nclose {'op':0,'runningtype':'1','predtime':1,'repeat':false}");
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // A non-repeating run with predtime 1 schedules a one-off cron at 00:00:01 tomorrow that
        // names day, month and year.
        assertEquals("1 0 0 " + tomorrow.getDayOfMonth() + " " + tomorrow.getMonthValue() + " ? " + tomorrow.getYear(),
                List.copyOf(Session.get().getScheduleManager().getPlans().values()).get(1).getCronExpression());
        v.invokeOperation("calculating");
        // The calculating operation opens mds_planexec with the record id 41 as its only
        // parameter, as the fourth shown form.
        assertEquals(Map.of("form", "mds_planexec", "params", Map.of("params", 41L)), v.getShown().get(3));
    }
}
