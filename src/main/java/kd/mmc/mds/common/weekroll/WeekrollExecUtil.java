/*
 * Runs of week roll schemes. The roll itself belongs to the week roll issue; until it is in the
 * build, asking for a run says so.
 */
package kd.mmc.mds.common.weekroll;

import kd.bos.exception.KDBizException;

public class WeekrollExecUtil {
    private WeekrollExecUtil() {
    }

    public static void exec(Long weekrollId, boolean rexec) {
        throw new KDBizException("week roll " + weekrollId + " cannot run: the week roll run is not in this build");
    }
}
