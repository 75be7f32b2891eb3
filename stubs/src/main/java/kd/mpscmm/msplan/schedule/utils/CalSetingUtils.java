/*
 * Stand-in for the other planning module's calculation settings helper: the one member the
 * split schedule dialog calls, the order of two times.
 */
package kd.mpscmm.msplan.schedule.utils;

import java.util.Date;

public class CalSetingUtils {
    private CalSetingUtils() {
    }

    /** Below 0 when a is earlier than b, 0 when they are the same instant, above 0 when later. */
    public static int compare(Date a, Date b) {
        return a.compareTo(b);
    }
}
