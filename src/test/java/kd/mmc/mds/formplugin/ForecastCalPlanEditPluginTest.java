/*
 * Exercises the forecast calculation plan form. The tests check how the type field stype switches
 * the sourcetype entity, the forecast field's caption, and the visibility of the bill status
 * checkbox and the target version. They also check which records each lookup (f7) lists, and that
 * a stored record restores caption and visibility on load. DATA seeds versions that differ in
 * type, status and enable flag, plus relations with various targets and types. run feeds a
 * multi-line script to the Runner line by line and returns the top view, and ids reads a lookup's
 * JSON result.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

class ForecastCalPlanEditPluginTest {
    /**
     * Only versions 11 and 12 are audited (status C), of type 0 and enabled; 13 is unaudited, 14
     * has type 1 and 15 is disabled. Relations 21 and 22 are Forecast relations with targets 12
     * and 11, and 23 is an MDS relation.
     */
    private static final String DATA = """
            data mds_vrds {"id": 11, "number": "V1", "vertype": "0", "status": "C"}
            data mds_vrds {"id": 12, "number": "V2", "vertype": "0", "status": "C"}
            data mds_vrds {"id": 13, "number": "V3", "vertype": "0", "status": "A"}
            data mds_vrds {"id": 14, "number": "V4", "vertype": "1", "status": "C"}
            data mds_vrds {"id": 15, "number": "V5", "vertype": "0", "status": "C", "enable": "0"}
            data mds_corl {"id": 21, "tgtvrnnum": 12, "corltype": "Forecast", "status": "C"}
            data mds_corl {"id": 22, "tgtvrnnum": 11, "corltype": "Forecast", "status": "C"}
            data mds_corl {"id": 23, "tgtvrnnum": 11, "corltype": "MDS", "status": "C"}
            """;
    private final Runner runner = new Runner();

    private FormView run(String script) {
        // Text blocks end with a newline, and String.lines yields no empty final line for it, so
        // each line becomes exactly one command.
        script.lines().forEach(runner::run);
        return runner.top();
    }

    private List<Object> ids(String f7) {
        // fastjson parses small integral numbers as Integer, which is why the expected ids are
        // written as ints, not longs.
        return JSON.parseObject(runner.run(f7)).getJSONArray("result").stream().map(r -> ((JSONObject) r).get("id")).toList();
    }

    @Test
    void typeChangeSetsSourceCaptionAndVisibility() {
        FormView v = run(DATA + """
                open mds_forecastcalplan
                set forecast 11
                set predversion 12
                set stype 1
                """);
        // Type 1 maps to the relation entity, gives the forecast field the relation caption, hides
        // the checkbox and clears the forecast set before.
        assertEquals("mds_corl", v.getModel().getValue("sourcetype"));
        assertEquals("预测整合规则定义", v.state("forecast").get("caption"));
        assertEquals(false, v.state("billstatuscheckbox").get("visible"));
        assertNull(v.getModel().getValue("forecast"));
        run("set stype 3");
        // Type 3 selects the resource data configuration and forces processmode to "4".
        assertEquals("mrp_resource_dataconf_rgt", v.getModel().getValue("sourcetype"));
        assertEquals("4", v.getModel().getValue("processmode"));
        run("set stype 2");
        assertEquals("发货数据", v.state("forecast").get("caption"));
        run("set stype 5");
        // Type 5 uses split rules and also clears and hides the target version.
        assertEquals("mds_splitcorl", v.getModel().getValue("sourcetype"));
        assertNull(v.getModel().getValue("predversion"));
        assertEquals(false, v.state("predversion").get("visible"));
        run("set stype 0");
        // Returning to type 0 restores mds_vrds and shows both controls again.
        assertEquals("mds_vrds", v.getModel().getValue("sourcetype"));
        assertEquals(true, v.state("billstatuscheckbox").get("visible"));
        assertEquals(true, v.state("predversion").get("visible"));
    }

    @Test
    void lookupsListAuditedRecordsOfTheTypeAndTheRelationTarget() {
        run(DATA + """
                open mds_forecastcalplan
                set predversion 11
                """);
        // With target 11, the version lookup lists only audited, enabled type-0 versions other
        // than the target; that leaves 12.
        assertEquals(List.of(12), ids("f7 forecast"));
        run("set stype 1");
        // Type 1 lists Forecast relations whose target is 11. That is 22 only, since 21 targets 12
        // and 23 is an MDS relation.
        assertEquals(List.of(22), ids("f7 forecast"));
        runner.run("pick 21");
        // After relation 21 is picked, the target lookup offers only that relation's target, 12.
        assertEquals(List.of(12), ids("f7 predversion"));
        run("""
                data mrp_billfieldtransfer {"id": 3, "srcbill": "sm_salorder", "destbill": "mds_data"}
                data mrp_billfieldtransfer {"id": 4, "srcbill": "im_saloutbill", "destbill": "mds_data"}
                data mrp_resource_dataconf_rgt {"id": 5, "billfieldtransfer": 3, "status": "C"}
                data mrp_resource_dataconf_rgt {"id": 6, "billfieldtransfer": 4, "status": "C"}
                set stype 3
                """);
        // Type 3 lists only configuration 5, whose field transfer starts from sm_salorder. Type 4
        // lists both configurations.
        assertEquals(List.of(5), ids("f7 forecast"));
        run("set stype 4");
        assertEquals(List.of(5, 6), ids("f7 forecast"));
    }

    @Test
    void pickingTheForecastAsTargetClearsIt() {
        FormView v = run(DATA + """
                open mds_forecastcalplan
                set forecast 11
                f7 predversion
                pick 12
                """);
        // Picking 12 as the target keeps forecast 11. Picking 11, the same version as the
        // forecast, then clears the forecast.
        assertEquals(11L, ((DynamicObject) v.getModel().getValue("forecast")).getPkValue());
        run("""
                f7 predversion
                pick 11
                """);
        assertNull(v.getModel().getValue("forecast"));
    }

    @Test
    void storedTypeSetsCaptionAndCheckboxOnLoad() {
        FormView v = run(DATA + """
                data mds_forecastcalplan {"id": 40, "stype": "4", "sourcetype": "mds_deliveryqueryset"}
                open mds_forecastcalplan 40
                """);
        // A stored type 4 sets the caption and hides the checkbox when the record loads, with no
        // field change involved.
        assertEquals("取数配置", v.state("forecast").get("caption"));
        assertEquals(false, v.state("billstatuscheckbox").get("visible"));
        v = run("""
                data mds_forecastcalplan {"id": 41, "stype": "5", "sourcetype": "mds_splitcorl"}
                open mds_forecastcalplan 41
                """);
        // A stored type 5 likewise hides the target version on load.
        assertEquals("预测计划拆分规则", v.state("forecast").get("caption"));
        assertEquals(false, v.state("predversion").get("visible"));
    }
}
