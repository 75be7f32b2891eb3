/*
 * Tests the week roll task on scheme 21. Each version line in the scheme rolls its plan data's
 * past date columns forward by the version's cycle and zeroes their quantities. Each version line
 * also writes one log line into the scheme. Plan data is seeded with date columns and one row
 * holding quantities 1, 2 and 3.
 */
package kd.mmc.mds.common.weekroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class WeekrollExecUtilTest {
    private final Runner r = new Runner();

    /**
     * Builds columns qty1..qtyN in the order of the dates, so qty1 gets the first date.
     */
    private void plan(long id, long version, LocalDate... dates) {
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < dates.length; i++) {
            cols.append(i == 0 ? "" : ", ").append("{\"fieldkey\": \"qty").append(i + 1).append("\", \"targetdate\": \"").append(dates[i]).append("\"}");
        }
        r.run("data mds_plandata {\"id\": " + id + ", \"fcvrnnum\": " + version
                + ", \"entryentity\": [{\"qty1\": 1, \"qty2\": 2, \"qty3\": 3}], \"dateentity\": [" + cols + "]}");
    }

    private static List<String> dates(long id) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Keeps the stored column order, so a rolled column shows its new date in its old place.
        return BusinessDataServiceHelper.loadSingle(id, "mds_plandata").getDynamicObjectCollection("dateentity")
                .stream().map(d -> f.format(d.getDate("targetdate"))).toList();
    }

    @Test
    void rollsPastPeriodsByCycleAndLogsEachVersion() {
        LocalDate today = LocalDate.now();
        LocalDate month = today.withDayOfMonth(1);
        r.run("data mds_vrds {\"id\": 11, \"cytype\": \"0\"}");
        r.run("data mds_vrds {\"id\": 12, \"cytype\": \"3\"}");
        r.run("data mds_vrds {\"id\": 13, \"cytype\": \"2\"}");
        // Daily version 11: the two columns before today are past, and the column for today is
        // not.
        plan(31, 11, today.minusDays(2), today.minusDays(1), today);
        // Version 12 has cytype 3 and moves by months, so only last month's column is past.
        plan(32, 12, month.minusMonths(1), month, month.plusMonths(1));
        // The blank second line has no version and adds no log line; version 13 has cytype 2,
        // which cannot roll.
        r.run("data mds_weekroll {\"id\": 21, \"logentry\": [{\"loginfo\": \"old\"}], \"entryentityg\": [{\"verid\": 11}, {}, {\"verid\": 12}, {\"verid\": 13}]}");
        r.run("task kd.mmc.mds.common.weekroll.WeekrollTask {\"billid\": 21}");
        // qty1 and qty2 move to the days after the last column, today+1 and today+2, while qty3
        // keeps today.
        assertEquals(List.of(today.plusDays(1).toString(), today.plusDays(2).toString(), today.toString()), dates(31));
        // The rolled columns lose their quantities 1 and 2; qty3 keeps 3.
        assertTrue(r.run("dump mds_plandata").contains("\"qty1\":\"0\",\"qty2\":\"0\",\"qty3\":\"3\""));
        // Last month's qty1 jumps past the last column to month+2.
        assertEquals(List.of(month.plusMonths(2).toString(), month.toString(), month.plusMonths(1).toString()), dates(32));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, "mds_weekroll");
        DynamicObjectCollection log = bill.getDynamicObjectCollection("logentry");
        // The old line stays first, then one line per version in scheme order: two periods rolled,
        // one period rolled, and the cycle type refusal.
        assertEquals(List.of("old", "已滚动2期。", "已滚动1期。", "版本的周期类型不能滚动。"), log.stream().map(l -> l.getString("loginfo")).toList());
        // After the run the scheme shows accstatus 0, execstatus D and progress 100.
        assertEquals("0 D 100", bill.getString("accstatus") + " " + bill.getString("execstatus") + " " + bill.getBigDecimal("calculatepro").intValue());
    }
}
