/*
 * Tests the plan data form plugin. Picking a version lays out date columns from its cycle and
 * periods, or loads the version's existing bill. Opening a bill sorts its columns and fills
 * history quantities, row totals and product group levels. Row edits, imports, lookups, the column
 * calendar dialog, save, submit and modify each keep their own rules. Each test builds a Runner
 * with one org, unit, product group tree and material plus two versions, then drives forms through
 * commands.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Runner;
import kd.bos.host.Session;
import kd.bos.mvc.form.FormView;

class FCPlanDataColumnentryPluginTest {
    /**
     * Every expected date is built from the current day, so the tests hold whatever day they run.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** Org 7, material 501 (levels Line A > Family B), versions 11 (MDS, daily) and 12 (forecast, weekly). */
    private Runner runner(String... lines) {
        Runner r = new Runner();
        r.run("data bos_org {\"id\": 7, \"number\": \"ORG1\"}");
        r.run("data bd_measureunits {\"id\": 3, \"number\": \"PCS\"}");
        r.run("data bd_productsummarygroup {\"id\": 61, \"name\": \"Line A\"}");
        r.run("data bd_productsummarygroup {\"id\": 62, \"name\": \"Family B\", \"parent\": 61}");
        r.run("data bd_productsummary {\"id\": 51, \"number\": \"OF1\", \"group\": 62}");
        r.run("data bd_material {\"id\": 501, \"number\": \"M1\", \"baseunit\": 3, \"offeringcode\": 51}");
        // periods 3 is the number of qty columns laid out from today.
        r.run("data mds_vrds {\"id\": 11, \"number\": \"V1\", \"vertype\": \"1\", \"cytype\": \"0\", \"periods\": 3}");
        // Weekly version 12 falls on Wednesday and plans by product model.
        r.run("data mds_vrds {\"id\": 12, \"number\": \"V2\", \"vertype\": \"0\", \"cytype\": \"1\", \"dayofweek\": \"Wed\", \"periods\": 2,"
                + " \"planobject\": \"productmodel\"}");
        for (String line : lines) {
            r.run(line);
        }
        return r;
    }

    /** Bill 800 of version 11: today in qty2, an old date in qty1, one row of material 501. */
    private static String bill(String status) {
        // qty2 is listed before qty1 so tests can see the form sort columns by date. The row total
        // is 5 + 3 = 8.
        return "data mds_plandata {\"id\": 800, \"billstatus\": \"" + status + "\", \"fcvrnnum\": 11, \"dateentity\": ["
                + "{\"fieldkey\": \"qty2\", \"targetdate\": \"" + TODAY + "\"}, {\"fieldkey\": \"qty1\", \"targetdate\": \"2020-01-01\"}],"
                + " \"entryentity\": [{\"material\": 501, \"prodorg\": 7, \"qty1\": 5, \"qty2\": 3}]}";
    }

    private static List<String> dates(FormView view) {
        // Converting through java.sql.Date makes each date print as yyyy-mm-dd.
        return view.getModel().getEntryEntity("dateentity").stream()
                .map(r -> r.getString("fieldkey") + "=" + new java.sql.Date(r.getDate("targetdate").getTime())).collect(Collectors.toList());
    }

    @Test
    void pickingVersionLaysOutDateColumnsOrLoadsItsBill() {
        Runner r = runner("open mds_mdsplandata", "f7 fcvrnnum", "pick 11");
        FormView view = r.top();
        // The bill number is taken from the version number.
        assertEquals("V1", view.getModel().getValue("billno"));
        // Five receive columns hold the five days before today; periods 3 then gives qty1..qty3
        // from today on.
        assertEquals(List.of("receive1=" + TODAY.minusDays(5), "receive2=" + TODAY.minusDays(4), "receive3=" + TODAY.minusDays(3),
                "receive4=" + TODAY.minusDays(2), "receive5=" + TODAY.minusDays(1), "qty1=" + TODAY, "qty2=" + TODAY.plusDays(1),
                "qty3=" + TODAY.plusDays(2)), dates(view));
        // qty columns show with their date as caption, while receive columns stay hidden.
        assertEquals(true, view.state("qty1").get("visible"));
        assertEquals(TODAY.toString(), view.state("qty1").get("caption"));
        assertEquals(false, view.state("receive1").get("visible"));
        // Nine history captions count back from yesterday (hisqty9) to nine days ago (hisqty1).
        assertEquals(TODAY.minusDays(1).toString(), view.state("hisqty9").get("caption"));
        assertEquals(TODAY.minusDays(9).toString(), view.state("hisqty1").get("caption"));

        r.run(bill("A"));
        r.run("open mds_mdsplandata");
        r.run("f7 fcvrnnum");
        r.run("pick 11");
        // Once the version has a bill, picking the version opens that bill instead of laying out a
        // new one.
        assertEquals(800L, r.top().getModel().getDataEntity().getPkValue());
    }

    @Test
    void weeklyVersionTakesItsWeekDayAndPastWeeksAndShowsSalesModels() {
        Runner r = runner("open mds_forecastplandata", "f7 fcvrnnum", "pick 12");
        // Monday of this week anchors both the past and the future weekly columns.
        LocalDate monday = TODAY.with(DayOfWeek.MONDAY);
        List<String> dates = dates(r.top());
        // Past weeks are counted in Mondays, while qty columns fall on the version's Wednesday:
        // this week's (monday+2) and next week's (monday+9).
        assertEquals(List.of("receive1=" + monday.minusWeeks(5), "receive5=" + monday.minusWeeks(1), "qty1=" + monday.plusDays(2),
                "qty2=" + monday.plusDays(9)), List.of(dates.get(0), dates.get(4), dates.get(5), dates.get(6)));
        // planobject productmodel hides material and makes the product model column required.
        assertEquals(false, r.top().state("material").get("visible"));
        assertEquals(true, r.top().state("productmodel_p").get("mustInput"));
        r.run("click newcolumn");
        // From next Monday to monday+20 the Wednesdays are monday+9 and monday+16. monday+9 is
        // already qty2, so only qty3 is added.
        r.run("close {\"op\": \"ok\", \"starttime\": \"" + monday.plusWeeks(1) + "\", \"endtime\": \"" + monday.plusDays(20) + "\"}");
        assertEquals("qty3=" + monday.plusDays(16), dates(r.top()).get(7));
        // The 8 columns are 5 receive columns plus 3 qty columns.
        assertEquals(8, dates(r.top()).size());
    }

    @Test
    void openingStoredBillShowsSortedDatesHistoryTotalsAndLevels() {
        // A history record of version 11 holds 42 for material 501 on yesterday's date.
        Runner r = runner("data mds_mdsplandatahistory {\"fcvrnnum\": 11, \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \""
                + TODAY.minusDays(1) + "\"}], \"entryentity\": [{\"material\": 501, \"prodorg\": 7, \"qty1\": 42}]}", bill("C"),
                "open mds_mdsplandata 800 status=VIEW");
        FormView view = r.top();
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        // Columns come back sorted by date, although they were stored with qty2 first.
        assertEquals(List.of("qty1=2020-01-01", "qty2=" + TODAY), dates(view));
        // hisqty9 is yesterday, so the row takes the history quantity 42.
        assertEquals("42", row.getString("hisqty9"));
        // summary is the row total 5 + 3. level0 and level1 are the parent group and the group,
        // reached through the material's offeringcode 51.
        assertEquals("8", row.getString("summary"));
        assertEquals("Line A", row.getString("level0"));
        assertEquals("Family B", row.getString("level1"));
        // An audited bill in view mode shows modify and hides row and column editing.
        assertEquals(true, view.state("bar_modify").get("visible"));
        assertEquals(true, view.state("material").get("mustInput"));
        assertEquals(false, view.state("newentry").get("visible"));
        assertEquals(false, view.state("delcolumn").get("visible"));

        // In the audit flow scene newentry is disabled and its visibility is left unset.
        r.run("open mds_mdsplandata 800 status=VIEW SCENE=AUDITFLOW");
        assertEquals(false, r.top().state("newentry").get("enabled"));
        assertNull(r.top().state("newentry").get("visible"));

        // The same bill stored as mds_mdsplandatamulti 801 gets the same total, levels and modify
        // button.
        r.run(bill("C").replace("mds_plandata {\"id\": 800", "mds_mdsplandatamulti {\"id\": 801"));
        r.run("open mds_mdsplandatamulti 801 status=VIEW");
        row = r.top().getModel().getEntryEntity("entryentity").get(0);
        assertEquals(List.of("8", "Line A", true), List.of(row.getString("summary"), row.getString("level0"), r.top().state("bar_modify").get("visible")));
    }

    @Test
    void rowEditsFillLevelsTotalsAndStampTheModifier() {
        Runner r = runner("data bd_material {\"id\": 502, \"number\": \"M2\", \"baseunit\": 3, \"offeringcode\": 51}",
                "data mds_planscope {\"id\": 71, \"org\": 7}", bill("A"), "open mds_mdsplandata 800", "set qty1 10 0");
        IDataModel model = r.top().getModel();
        // qty1 10 with qty2 3 gives summary 13.
        assertEquals("13", model.getEntryEntity("entryentity").get(0).getString("summary"));
        r.run("set planscope 71 0");
        r.run("set prodorg null 0");
        // Clearing the supply org clears the plan scope too.
        assertNull(model.getValue("planscope", 0));
        r.run("set prodorg 7 0");
        r.run("set planscope 71 0");
        // Changing the material to 502 fills its base unit 3 and its levels from the shared
        // offering 51. It also resets qty1, prodorg and planscope.
        r.run("set material 502 0");
        DynamicObject row = model.getEntryEntity("entryentity").get(0);
        assertEquals(3L, row.getLong("baseunit.id"));
        assertEquals("Line A", row.getString("level0"));
        assertEquals("0", row.getString("qty1"));
        assertNull(row.get("prodorg"));
        assertNull(row.get("planscope"));
        r.run("set remark x 0");
        // Editing any row field stamps the current user (1) as entry modifier and sets editdate.
        assertEquals(1L, row.getLong("entrymodifier.id"));
        assertTrue(model.getValue("editdate") != null);
    }

    @Test
    void importFillsDefaultsAndLookupsAreFiltered() {
        // Plan scope 71 is the default for org 7 and lists material 501. Config 81 is the default
        // for 501, while 82 belongs to 502 and is not a default.
        Runner r = runner("data bd_material {\"id\": 502, \"number\": \"M2\"}",
                "data mds_planscope {\"id\": 71, \"org\": 7, \"isdefault\": true, \"entryentity\": [{\"material\": 501}]}",
                "data mds_configid {\"id\": 81, \"material\": 501, \"isdefault\": true}", "data mds_configid {\"id\": 82, \"material\": 502}",
                "import mds_mdsplandata {\"fcvrnnum\": 11, \"entryentity\": [{\"material\": 501, \"prodorg\": 7}, {\"material\": 502}]}");
        IDataModel model = r.top().getModel();
        // Row 0 (501, org 7) gets the default plan scope and config, and row 1, with no org, gets
        // no plan scope.
        assertEquals(71L, ((DynamicObject) model.getValue("planscope", 0)).getPkValue());
        assertEquals(81L, ((DynamicObject) model.getValue("configid", 0)).getPkValue());
        assertNull(model.getValue("planscope", 1));
        // Lookups are filtered by row. Row 0's plan scope offers 71, and row 1's config offers 82
        // but not 501's 81. With no row given, plan scope offers nothing.
        assertTrue(r.run("f7 planscope 0").contains("\"id\":71"));
        String configs = r.run("f7 configid 1");
        assertTrue(configs.contains("\"id\":82") && !configs.contains("\"id\":81"));
        assertTrue(r.run("f7 planscope").contains("\"result\":[]"));
    }

    @Test
    void calendarDialogAddsAndDeletesDateColumns() {
        Runner r = runner(bill("A"), "open mds_mdsplandata 800", "click newcolumn");
        // Today is already qty2, so only today+1 is added, as qty3.
        r.run("close {\"op\": \"ok\", \"starttime\": \"" + TODAY + "\", \"endtime\": \"" + TODAY.plusDays(1) + "\"}");
        assertEquals(List.of("qty1=2020-01-01", "qty2=" + TODAY, "qty3=" + TODAY.plusDays(1)), dates(r.top()));
        r.run("click delcolumn");
        // Deleting today's column drops qty2; the keys are not renumbered, so qty3 stays qty3.
        r.run("close {\"op\": \"ok\", \"starttime\": \"" + TODAY + "\", \"endtime\": \"" + TODAY + "\"}");
        assertEquals(List.of("qty1=2020-01-01", "qty3=" + TODAY.plusDays(1)), dates(r.top()));
        DynamicObject row = r.top().getModel().getEntryEntity("entryentity").get(0);
        // The deleted column's quantity becomes 0, so the total is qty1's 5.
        assertEquals("0", row.getString("qty2"));
        assertEquals("5", row.getString("summary"));
    }

    @Test
    void addingColumnsStopsAtTheLastQtyFieldAndAddsNoneForCyclesWithoutDates() {
        Runner r = runner(bill("A"), "open mds_mdsplandata 800", "click newcolumn");
        // 160 days are asked for, but the field keys end at qty150. qty3..qty150 take
        // today+1..today+148, and the rest are dropped without an error.
        String out = r.run("close {\"op\": \"ok\", \"starttime\": \"" + TODAY + "\", \"endtime\": \"" + TODAY.plusDays(159) + "\"}");
        List<String> dates = dates(r.top());
        assertFalse(out.contains("\"error\""));
        assertEquals(List.of(150, "qty150=" + TODAY.plusDays(148)), List.of(dates.size(), dates.get(149)));

        // cytype 2 yields no date columns, neither on picking the version nor from the dialog.
        r.run("data mds_vrds {\"id\": 14, \"number\": \"V4\", \"cytype\": \"2\", \"periods\": 3}");
        r.run("open mds_mdsplandata");
        r.run("f7 fcvrnnum");
        r.run("pick 14");
        r.run("click newcolumn");
        out = r.run("close {\"op\": \"ok\", \"starttime\": \"" + TODAY + "\", \"endtime\": \"" + TODAY.plusDays(40) + "\"}");
        assertFalse(out.contains("\"error\""));
        assertEquals(List.of(), dates(r.top()));
    }

    /** A pooled host thread serves one request after another: two bills opened in this one thread. */
    @Test
    void aSecondBillOnTheSameThreadGetsItsOwnLevelsAndHistory() {
        runner("data mds_mdsplandatahistory {\"fcvrnnum\": 11, \"dateentity\": [{\"fieldkey\": \"qty1\", \"targetdate\": \""
                + TODAY.minusDays(1) + "\"}], \"entryentity\": [{\"material\": 501, \"prodorg\": 7, \"qty1\": 42}]}", bill("A"),
                "data bd_material {\"id\": 502, \"number\": \"M2\", \"baseunit\": 3, \"offeringcode\": 51}",
                "data mds_vrds {\"id\": 13, \"number\": \"V3\", \"vertype\": \"1\", \"cytype\": \"0\", \"periods\": 3}",
                "data mds_plandata {\"id\": 900, \"billstatus\": \"A\", \"fcvrnnum\": 13, \"entryentity\": [{\"material\": 501, \"prodorg\": 7},"
                        + " {\"material\": 502, \"prodorg\": 7}]}");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("mds_mdsplandata");
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(800L);
        // Bill 800 shows the version 11 history quantity, 42.
        assertEquals("42", Session.get().show(p, null).getModel().getEntryEntity("entryentity").get(0).getString("hisqty9"));
        p.setPkId(900L);
        List<DynamicObject> rows = Session.get().show(p, null).getModel().getEntryEntity("entryentity");
        // Bill 900 of version 13 has no history, so it shows 0.0, and its second row resolves the
        // level of material 502. Values from bill 800 do not carry over.
        assertEquals(List.of("0.0", "Line A"), List.of(rows.get(0).getString("hisqty9"), rows.get(1).getString("level0")));
    }

    @Test
    void saveAndSubmitCheckVersionSupplyOrgAndSaveFirst() {
        Runner r = runner("open mds_dpsplandata", "op save");
        // Save without a version is stopped with a tip.
        assertTrue(r.top().getMessages().contains("tip: “版本号”为空，请给其赋值。"));
        r.run("f7 fcvrnnum");
        r.run("pick 11");
        r.run("addrow entryentity");
        r.run("set material 501");
        // A row without a supply org cancels the save.
        assertTrue(r.run("op save").contains("\"result\":\"cancelled\""));
        assertTrue(r.top().getMessages().contains("tip: 需求明细中存在“供应组织”为空，请给其赋值。"));
        r.run("set prodorg 7");
        r.run("op submit");
        // Submit stores billstatus B.
        assertTrue(r.run("dump mds_plandata").contains("\"billstatus\":\"B\""));

        // Version 13 has defaultorg 7, which save copies into rows that lack an org, and the bill
        // number becomes V3.
        r.run("data mds_vrds {\"id\": 13, \"number\": \"V3\", \"cytype\": \"0\", \"defaultorg\": 7}");
        r.run("open mds_mdsplandata");
        r.run("f7 fcvrnnum");
        r.run("pick 13");
        r.run("addrow entryentity");
        r.run("set material 501");
        r.run("op save");
        assertEquals(7L, r.top().getModel().getEntryEntity("entryentity").get(0).getLong("prodorg.id"));
        assertTrue(r.run("dump mds_plandata").contains("\"billno\":\"V3\""));
    }

    @Test
    void modifyReopensAuditedBillsOnlyAndVersionOpsRefresh() {
        Runner r = runner("data mds_data {\"id\": 700, \"fcvrnnum\": 11, \"billstatus\": \"C\"}", bill("B"), "open mds_mdsplandata 800",
                "op modify");
        // A submitted bill cannot be modified.
        assertTrue(r.top().getMessages().contains("tip: 已提交不能进行修改操作。"));
        r.run(bill("C"));
        r.run("open mds_mdsplandata 800");
        r.run("op modify");
        // Modify reopens an audited bill to A, hides the modify button, and reopens the mds_data
        // record of the version with it.
        assertEquals("A", r.top().getModel().getValue("billstatus"));
        assertEquals(false, r.top().state("bar_modify").get("visible"));
        assertTrue(r.run("dump mds_data").contains("\"billstatus\":\"A\"") && r.run("dump mds_plandata").contains("\"billstatus\":\"A\""));

        // After audit and submit the modify button shows again.
        r.run("op audit");
        r.run("op submit");
        assertEquals(true, r.top().state("bar_modify").get("visible"));
        r.run("set remark unsaved 0");
        // enableversion reloads the bill, which drops the unsaved remark.
        r.run("op enableversion");
        assertNull(r.top().getModel().getValue("remark", 0));
        r.run("data mds_plandata {\"id\": 801, \"billstatus\": \"C\"}");
        r.run("open mds_mdsplandata 801");
        // Bill 801, audited but given no version, still reopens without an error.
        assertFalse(r.run("op modify").contains("\"error\""));
        assertEquals("A", r.top().getModel().getValue("billstatus"));
    }
}
