/*
 * Date helpers of the planning module.
 */
package kd.mmc.mds.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private DateUtil() {
    }

    /** True while date is still valid at now: its day is not before now's day. */
    public static boolean comp(Date date, Date now) {
        return !day(date).before(day(now));
    }

    public static Date dateAddDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The first day (at 00:00) of date's week, weeks starting on firstDayOfWeek (Calendar.MONDAY is 2). */
    public static Date getTheWeekStart(Date date, int firstDayOfWeek) {
        Calendar c = Calendar.getInstance();
        c.setTime(day(date));
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        return c.getTime();
    }

    static Date day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
