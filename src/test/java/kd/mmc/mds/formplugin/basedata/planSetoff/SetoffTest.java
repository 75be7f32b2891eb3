/*
 * Covers the setoff forms through one shared runner whose run helper fails on any error output.
 * The field mapping bill picks source and target keys from field trees sent in the treenodes
 * parameter. The setting bill defaults its flags and flattens its sub-entries into one entry on
 * save. The setoff log runs the setoff into t_mds_fnreport, recording progress and status, or
 * stops it. data() seeds the materials, version and actual order entity that most tests map
 * against.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;

class SetoffTest {
    private final Runner runner = new Runner();

    /**
     * Any output containing an error key fails the test at that command, so the assertions only
     * need to cover tips and values.
     */
    private void run(String... lines) {
        for (String line : lines) {
            String out = runner.run(line);
            assertFalse(out.contains("\"error\""), out);
        }
    }

    private Object value(String field, int row) {
        Object v = runner.top().getModel().getValue(field, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * Reads back the tree that the field picker was given, from the top form's treenodes custom
     * parameter.
     */
    private String lastTree() {
        return String.valueOf(runner.top().getFormShowParameter().getCustomParams().get("treenodes"));
    }

    private void data() {
        run("data bd_material {\"id\": 1, \"number\": \"M1\"}",
            "data bd_material {\"id\": 2, \"number\": \"M2\"}",
            "data mds_vrds {\"id\": 11, \"number\": \"V1\"}",
            "data bos_entityobject {\"id\": \"mds_actualorder\", \"number\": \"mds_actualorder\"}");
    }

    @Test
    void fieldMappingPicksKeysFromTheFieldTrees() {
        data();
        run("open mds_setofffieldset", "addrow entryentity", "click srcfieldkey");
        assertEquals(List.of("tip: 请先选择“源单类型”。"), runner.top().getMessages());
        // Once a source type is set, the source tree lists that entity's entries and their fields.
        run("set sourcetype mds_actualorder", "click srcfieldkey");
        assertTrue(lastTree().contains("订单明细(billentry)") && lastTree().contains("物料(material)"), lastTree());
        run("close \"material\"", "click targetfieldkey");
        // only fields of the source field's type, none of the reserved ones
        assertTrue(lastTree().contains("物料(materialid)") && !lastTree().contains("fordate"), lastTree());
        run("close \"materialid\"");
        // Closing each picker writes the key and derives the display names. The source name joins
        // the entry and field captions, and the target name is the field caption alone.
        assertEquals("订单明细.物料", value("srcfieldname", 0));
        assertEquals("物料", value("targetfieldname", 0));
        run("op save");
        assertTrue(runner.top().getMessages().stream().noneMatch(m -> m.contains("cancelled")));
    }

    @Test
    void fieldMappingRefusesBadRowsAndClearsNames() {
        data();
        // An empty row is refused first for its target key. Each refusal adds two messages, so
        // later tips sit at index 2 and then 4.
        run("open mds_setofffieldset", "addrow entryentity", "op save");
        assertEquals("tip: 第1行目标字段标识不能为空。", runner.top().getMessages().get(0));
        run("set targetfieldkey materialid", "op save");
        assertEquals("tip: 第1行来源单据字段标识不能为空。", runner.top().getMessages().get(2));
        run("set sourcetype mds_actualorder", "set srcfieldkey material", "set srcfieldname x", "set targetfieldname y",
            "addrow entryentity", "set targetfieldkey materialid", "set srcfieldkey qty", "op save");
        // The second row reuses target key materialid, so the save names it as a duplicate.
        assertEquals("tip: 第2行目标字段标识\"materialid\"重复，请检查。", runner.top().getMessages().get(4));
        // Clearing the target key on rows 0 and 1 also clears the target names, and clearing the
        // source type clears the source keys and names.
        run("set sourcetype mds_actualorder 1", "set targetfieldname y 1", "set targetfieldkey \"\" 0 1", "set sourcetype null 0 1");
        assertNull(value("targetfieldname", 1));
        assertNull(value("srcfieldkey", 1));
        assertNull(value("targetfieldname", 0));
        assertNull(value("srcfieldkey", 0));
        assertNull(value("srcfieldname", 0));
        run("click targetfieldkey");
        // With no source field picked, the target tree is not narrowed by type, so fordate
        // appears, but setoffqty and id are still held back.
        assertFalse(lastTree().contains("setoffqty") || lastTree().contains("(id)"), lastTree());
        assertTrue(lastTree().contains("预测日期(fordate)"), lastTree());
    }

    @Test
    void settingDefaultsAndFlattensItsEntries() {
        run("data mds_manustrategy {\"id\": 61, \"number\": \"S1\"}", "data mds_manustrategy {\"id\": 62, \"number\": \"S2\"}",
            "data mds_setofffieldset {\"id\": 31, \"number\": \"FS1\"}",
            "open mds_setoffsetting");
        // A new setting starts with both calculation flags on.
        assertEquals(true, value("isnewcalc", 0));
        assertEquals(true, value("isnewpmcalc", 0));
        run("addrow entryentityg", "addrow manustrategysup", "set fbasedataid 61", "addrow entryentitys", "addrow manustrategy", "set fbasedataid 62", "op save");
        // On save, each sub-entry's strategies are written as their numbers into the text fields.
        assertEquals(List.of("S1", "S2"), List.of(value("tmanustrategysup", 0), value("tmanustrategy", 0)));
        String g = "{\"providersetid\": 31, \"manustrategysup\": [{\"fbasedataid\": 61}, {\"fbasedataid\": 62}]}";
        String s = "{\"salesetid\": 31, \"sxh\": 7, \"manustrategy\": [{\"fbasedataid\": 62}]}";
        // Record 51 keeps isnewcalc false when opened, so the defaults apply only to new bills;
        // its second sales entry is empty.
        run("data mds_setoffsetting {\"id\": 51, \"isnewcalc\": false, \"jobid\": \"J1\", \"entryentityg\": [" + g + "], \"entryentitys\": [" + s + ", {}]}",
            "open mds_setoffsetting 51");
        assertEquals(false, value("isnewcalc", 0));
        run("op save");
        // Saving clears jobid and merges the two entries row by row. Row 0 takes the provider
        // entry, with both strategies joined by a comma, and the first sales entry, with sxh
        // copied. Row 1 has only the empty sales entry.
        assertEquals("", value("jobid", 0));
        assertEquals(2, runner.top().getModel().getEntryRowCount("entryentity"));
        assertEquals(31L, value("gfdataid", 0));
        assertEquals("S1,S2", value("tmanustrategysup", 0));
        assertEquals("S2", value("tmanustrategy", 0));
        assertEquals(7, value("sxhcopy", 0));
        assertNull(value("gfdataid", 1));
        assertEquals("", value("tmanustrategy", 1));
    }

    @Test
    void setoffLogRunsTheSetoffAndStops() {
        data();
        String map = "{\"sourcetype\": \"mds_actualorder\", \"srcfieldkey\": \"%s\", \"targetfieldkey\": \"%s\"}";
        // Forecast 21 holds 100 and 50 of M1 on nodes 01-01 and 01-08, and 30 of M2 on 01-08. The
        // mapping fills material, fordate and actual quantity from the order's lines.
        run("data mds_data {\"id\": 21, \"fcvrnnum\": 11, \"detailentity\": [{\"materialid\": 1, \"datenode\": \"2024-01-01\", \"qty\": 100},"
                + " {\"materialid\": 1, \"datenode\": \"2024-01-08\", \"qty\": 50}, {\"materialid\": 2, \"datenode\": \"2024-01-08\", \"qty\": 30}]}",
            "data mds_setofffieldset {\"id\": 31, \"entryentity\": [" + String.format(map, "material", "materialid") + ", "
                + String.format(map, "deliverydate", "fordate") + ", " + String.format(map, "qty", "actualqty") + "]}",
            // 60 and 80 fall to M1's nodes 01-01 and 01-08; M2's row is before its first node
            "data mds_actualorder {\"id\": 41, \"billentry\": [{\"material\": 1, \"qty\": 60, \"deliverydate\": \"2024-01-03\"},"
                + " {\"material\": 1, \"qty\": 80, \"deliverydate\": \"2024-01-09\"}, {\"material\": 2, \"qty\": 5, \"deliverydate\": \"2024-01-07\"}]}",
            "data mds_setoffsetting {\"id\": 51, \"setoffverid\": 11, \"entryentity\": [{\"xfdataid\": 31}]}",
            "data mds_setofflog {\"id\": 71, \"setoffsetting\": 51}",
            "open mds_setofflog 71", "op setoff", "op setoff", "tick");
        // Node 01-08 sets off only 50 of the 80 ordered, capped at its forecast, and M2 gets 0.
        // Although setoff ran twice, the report still holds exactly these three rows.
        String report = runner.run("sql select fsetid, fmaterialid, ffordate, fforecastqty, fsetoffqty from t_mds_fnreport order by fmaterialid, ffordate");
        assertTrue(report.contains("[{\"fsetid\":51,\"fmaterialid\":1,\"ffordate\":\"2024-01-01\",\"fforecastqty\":\"100\",\"fsetoffqty\":\"60\"},"
                + "{\"fsetid\":51,\"fmaterialid\":1,\"ffordate\":\"2024-01-08\",\"fforecastqty\":\"50\",\"fsetoffqty\":\"50\"},"
                + "{\"fsetid\":51,\"fmaterialid\":2,\"ffordate\":\"2024-01-08\",\"fforecastqty\":\"30\",\"fsetoffqty\":\"0\"}]"), report);
        // After the tick the run is finished: progress is 100, status is A, there are four log
        // rows and the progress bar has stopped.
        assertEquals(100, runner.top().getModel().getDataEntity().getBigDecimal("calculatepro").intValue());
        assertEquals("A", value("execstat", 0));
        assertEquals(4, runner.top().getModel().getEntryRowCount("logentry"));
        assertEquals(false, runner.top().state("progressbarap").get("started"));

        // Stopping a log in status B at 40 percent sets status C, stops the bar and stores the new
        // status.
        run("data mds_setofflog {\"id\": 72, \"execstat\": \"B\", \"calculatepro\": 40}", "open mds_setofflog 72", "op stopwork", "tick");
        assertEquals("C", value("execstat", 0));
        assertEquals(false, runner.top().state("progressbarap").get("started"));
        assertTrue(runner.run("dump mds_setofflog").contains("\"execstat\":\"C\",\"id\":72"));
    }

    @Test
    void setoffLogWithoutVersionOrMappingEndsWithItsReason() {
        data();
        run("data mds_setofffieldset {\"id\": 31, \"entryentity\": [{\"sourcetype\": \"mds_actualorder\", \"srcfieldkey\": \"qty\", \"targetfieldkey\": \"actualqty\"}]}",
            "data mds_setoffsetting {\"id\": 51, \"setoffverid\": 11, \"entryentity\": [{\"gfdataid\": 31}]}",
            "data mds_setoffsetting {\"id\": 52}",
            "data mds_setofflog {\"id\": 71, \"setoffsetting\": 51}", "data mds_setofflog {\"id\": 72, \"setoffsetting\": 52}",
            "open mds_setofflog 71", "op setoff", "tick");
        // With only the quantity mapped, the order source is skipped, and its reason is written as
        // the third log row.
        assertEquals("来源单据“实际订单”缺少物料、预测日期或实际数量的字段映射，已跳过。", value("loginfo", 2));
        run("open mds_setofflog 72", "op setoff", "tick");
        // Setting 52 has no version, so the run logs that as its first row and still ends in
        // status A.
        assertEquals("冲减设置或其冲减版本为空，请检查。", value("loginfo", 0));
        assertEquals("A", value("execstat", 0));
    }
}
