/*
 * Runs the same checks on the integration rule list and the split rule list. In MDS mode a list
 * shows only rules targeting MDS-group versions, newest createtime first, under the MDS caption,
 * and modifying a row opens that bill with the mode passed on. Forecast mode lists the forecast
 * rule under its own caption.
 */
package kd.mmc.mds.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import kd.bos.mvc.list.ListView;

/** The integration and split rule lists: caption, rows and the bill they open, by mode. */
class RuleListPluginsTest {
    private static List<Object> rows(Runner r) {
        return ((ListView) r.top()).getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void listsShowTheModesRulesNewestFirstAndPassTheModeOn() {
        for (String[] form : new String[][] { { "mds_corl", "需求计划整合规则定义", "预测整合规则定义" },
                { "mds_splitcorl", "需求计划拆分规则定义", "预测拆分规则定义" } }) {
            Runner r = FcCorlFormPluginTest.versions();
            r.run("data " + form[0] + " {\"id\": 51, \"tgtvrnnum\": 11, \"createtime\": \"2026-01-01\"}");
            r.run("data " + form[0] + " {\"id\": 52, \"tgtvrnnum\": 12, \"createtime\": \"2026-02-01\"}");
            r.run("data " + form[0] + " {\"id\": 53, \"tgtvrnnum\": 21, \"createtime\": \"2026-03-01\"}");
            // Rules 51 and 52 target MDS versions 11 and 12, and rule 53 targets forecast version
            // 21, so MDS mode lists 52 before 51 by createtime.
            r.run("list " + form[0] + " showMode=MDS");
            assertEquals(form[1], r.top().getCaption());
            assertEquals(List.of(52L, 51L), rows(r));
            r.run("select 0");
            r.run("op modify");
            assertEquals(form[1], r.top().getCaption());
            assertEquals("MDS", r.top().getModel().getValue("corltype"));
            assertEquals(52L, r.top().getModel().getDataEntity().getPkValue());
            r.run("list " + form[0] + " showMode=Forecast");
            assertEquals(form[2], r.top().getCaption());
            assertEquals(List.of(53L), rows(r));
            r.run("open " + form[0] + " showMode=Forecast");
            r.run("set tgtvrnnum 21");
            r.run("op save");
            r.run("list " + form[0] + " showMode=Forecast");
            // A rule saved in Forecast mode is listed first, with rule 53 following it.
            assertEquals(List.of(53L), rows(r).subList(1, rows(r).size()));
        }
    }
}
