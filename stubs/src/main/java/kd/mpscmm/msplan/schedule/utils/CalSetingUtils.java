/*
 * Stand-in for the other planning module's calculation settings helper: the one member the
 * split schedule dialog calls, the order of two dates. It is the same comparison as this
 * module's CalcuColumns.compare, so it is written once, there.
 */
package kd.mpscmm.msplan.schedule.utils;

import java.util.Date;

import kd.mmc.mds.common.util.CalcuColumns;

public class CalSetingUtils {
    private CalSetingUtils() {
    }

    public static int compare(Date a, Date b) {
        return CalcuColumns.compare(a, b);
    }
}
