/*
 * Checks the split schedule dialog. The dialog fills its fields from a plan data record named by
 * id and number, and it applies field rules as values change. On OK it checks the settings in a
 * fixed order and returns them as a map; cancel returns only op 2.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.mmc.mds.common.util.CalSetingUtils;

class MdsSpiltArchiveSchPluginTest {
    private final Runner r = new Runner();

    private List<Object> values(String... keys) {
        // Reads each key from the top view's data entity, in the order given.
        return Arrays.stream(keys).map(k -> r.top().getModel().getDataEntity().get(k)).toList();
    }

    @Test
    void opensFilledFromTheRecord() {
        // Weekly days "1,3" should tick day1 and day3, monthly "5,20" should tick m5 and m20, and
        // repeat type 2 carries a cron plan.
        r.run("data mds_mdsplandata {'id': 31, 'predtime': 600, 'repeat': true, 'repeattype': '0', 'daysofweek': '1,3'}");
        r.run("data mds_mdsplandata {'id': 32, 'repeat': true, 'repeattype': '1', 'daysofmon': '5,20'}");
        r.run("data mds_mdsplandata {'id': 33, 'repeat': true, 'repeattype': '2', 'plan': '0 0 1 * * ?'}");
        r.run("open mds_mdsplandata 31");
        // Builds the dialog's show parameters from the open record's model, so the dialog becomes
        // the top view.
        r.top().showForm(CalSetingUtils.getShowParamater(r.top().getModel()));
        assertEquals(List.of(true, false, true, 600), values("day1", "day2", "day3", "predtime"));
        r.run("open mds_splitarchivesch id=32 number=mds_mdsplandata");
        assertEquals(List.of(true, true, false), values("m5", "m20", "m1"));
        r.run("open mds_splitarchivesch id=33 number=mds_mdsplandata");
        assertEquals(List.of("0 0 1 * * ?"), values("plan"));
    }

    @Test
    void fieldRules() {
        r.run("open mds_splitarchivesch");
        // Running type 1 makes predtime required and enabled. The invalid cron gives an error and
        // is blanked. The later type changes clear the ticked day and month, and the past losedate
        // does not stay.
        Stream.of("set runningtype 1", "set day2 true", "set repeat true", "set repeattype 2", "set plan bad", "set m5 true", "set repeattype 1",
                "set losedate 2000-01-01").forEach(r::run);
        // The predtime state holds exactly these two keys.
        assertEquals(Map.of("mustInput", true, "enabled", true), r.top().state("predtime"));
        assertEquals(true, r.top().state("repeattype").get("mustInput"));
        assertEquals(List.of("error: cron表达式设置错误，请修改。"), r.top().getMessages());
        assertEquals(Arrays.asList(-1, false, false, "", null), values("predtime", "day2", "m5", "plan", "losedate"));
    }

    @Test
    void okChecksThenReturnsTheSettings() {
        r.run("data mds_vrds {'id': 12}");
        r.run("open mds_splitarchivesch number=mds_mdsplandata");
        FormView dialog = r.top();
        // Each pair holds a script, with ';' separating commands, and the error that OK must add
        // next. Their order follows the check order: predtime, target, repeat type, week days,
        // then cron period.
        String[] steps = { "set runningtype 1", "预约时间不能为空，请输入预约时间。", "set predtime 30600", "分解目标版本不能为空，请选择目标版本。",
                "set splittarget 12;set repeat true", "重复运算选择时，时间重复类型不能为空。", "set repeattype 0", "时间重复类型为周时，请选择周内的计划执行时间。",
                "set repeattype 2;set plan \"0/30 * * * * ?\"", "cron表达式的周期设置有误，只支持分钟级别的周期。" };
        for (int i = 0; i < steps.length; i += 2) {
            Stream.of(steps[i].split(";")).forEach(r::run);
            // Counting messages before the click isolates the one message OK adds.
            int shown = dialog.getMessages().size();
            r.run("click btnok");
            assertEquals(List.of(shown + 1, "error: " + steps[i + 1]), List.of(dialog.getMessages().size(), dialog.getMessages().get(shown)));
        }
        // A five-minute cron period passes. The returned map holds op 0, the target id as a Long,
        // the stored running and repeat types, and an empty weekday list.
        r.run("set plan \"0 0/5 * * * ?\"");
        r.run("click btnok");
        Map<?, ?> back = (Map<?, ?>) dialog.getReturnData();
        assertEquals(List.of(0, 12L, "mds_mdsplandata", "1", "2", List.of()),
                List.of(back.get("op"), back.get("splittarget"), back.get("number"), back.get("runningtype"), back.get("repeattype"), back.get("daysofweek")));
        r.run("open mds_splitarchivesch");
        dialog = r.top();
        r.run("click btncancel");
        assertEquals(Map.of("op", 2), dialog.getReturnData());
    }
}
