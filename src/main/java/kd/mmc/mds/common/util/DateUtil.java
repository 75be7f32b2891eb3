/*
 * Dates of plan periods. Every date given back is a day at midnight, so dates from any of these
 * members compare equal when they name the same day. A week runs Monday to Sunday; a version's
 * week day ("Mon" .. "Sun", Monday when unknown) places a weekly period in its week; a monthly
 * period is the first day of its month.
 */
package kd.mmc.mds.common.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DateUtil {
    private static final List<String> WEEK_DAYS = List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

    private DateUtil() {
    }

    static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The period date of the week of that day: its Monday moved on to the week day. */
    private static LocalDate weekPeriod(LocalDate day, String dayOfWeek) {
        return day.with(DayOfWeek.MONDAY).plusDays(Math.max(0, WEEK_DAYS.indexOf(dayOfWeek)));
    }

    /**
     * The period date "offset" periods from the current one at now, by the cycle type: "0" days,
     * "1" weeks (on the week day), "3" months; null for another cycle.
     */
    public static Date periodDate(Date now, String cytype, String dayOfWeek, int offset) {
        LocalDate today = day(now);
        switch (String.valueOf(cytype)) {
            case "0":
                return date(today.plusDays(offset));
            case "1":
                return date(weekPeriod(today, dayOfWeek).plusWeeks(offset));
            case "3":
                return date(today.withDayOfMonth(1).plusMonths(offset));
            default:
                return null;
        }
    }

    /** The period dates of a version from today on, "periods" of them (none for another cycle). */
    public static List<Date> getDateByVersionInfo(DynamicObject version) {
        List<Date> dates = new ArrayList<>();
        Date now = new Date();
        for (int i = 0; i < version.getInt("periods"); i++) {
            Date d = periodDate(now, version.getString("cytype"), version.getString("dayofweek"), i);
            if (d == null) {
                break;
            }
            dates.add(d);
        }
        return dates;
    }

    /** Every day from start to end, both included. */
    public static List<Date> getBetweenDates(Date start, Date end) {
        List<Date> dates = new ArrayList<>();
        for (LocalDate d = day(start); !d.isAfter(day(end)); d = d.plusDays(1)) {
            dates.add(date(d));
        }
        return dates;
    }

    /** One map a week from the week of start to the week of end, "startDate" its Monday. */
    public static List<Map<String, Object>> getBetweenWeeks(Date start, Date end) {
        List<Map<String, Object>> weeks = new ArrayList<>();
        for (LocalDate d = day(start).with(DayOfWeek.MONDAY); !d.isAfter(day(end)); d = d.plusWeeks(1)) {
            Map<String, Object> week = new HashMap<>();
            week.put("startDate", date(d));
            weeks.add(week);
        }
        return weeks;
    }

    public static Date findMondayCurrentWeek(Date date) {
        return date(day(date).with(DayOfWeek.MONDAY));
    }

    /** The dates that are weekly period dates: those falling on the week day. */
    public static List<Date> getMondaysOffset(List<Date> dates, String dayOfWeek) {
        return dates.stream().filter(d -> day(d).equals(weekPeriod(day(d), dayOfWeek))).collect(Collectors.toList());
    }

    /** The dates that are monthly period dates: the first days of months. */
    public static List<Date> getMonthOffset(List<Date> dates, String dayOfWeek) {
        return dates.stream().filter(d -> day(d).getDayOfMonth() == 1).collect(Collectors.toList());
    }

    /** True while date is still valid at now: its day is not before now's day. */
    public static boolean comp(Date date, Date now) {
        return !day(date).isBefore(day(now));
    }

    public static Date dateAddDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The first day (at 00:00) of date's week, weeks starting on firstDayOfWeek (Calendar.MONDAY is 2). */
    public static Date getTheWeekStart(Date date, int firstDayOfWeek) {
        LocalDate d = day(date);
        int calendarDay = d.getDayOfWeek().getValue() % 7 + 1;
        return date(d.minusDays((calendarDay - firstDayOfWeek + 7) % 7));
    }
}
