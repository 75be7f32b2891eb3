/*
 * The forecast calculation's states and locks: the calc status and the bill status that a run
 * leaves on its scheme (mds_forecastcal), and the release of a plan's lock.
 */
package kd.mmc.mds.common.util;

import kd.bos.form.operate.MutexHelper;

public class ForecastCalUtil {
    private ForecastCalUtil() {
    }

    /** Releases the lock held on the record for the operation; none held is fine. */
    public static void releaseLock(String entityNumber, String operationKey, String pk) {
        MutexHelper.release(entityNumber, pk, operationKey);
    }

    /** How the scheme's last calculation ended. */
    public enum CalcStatus {
        FINISH("C"), ERROR("D");

        private final String code;

        CalcStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The scheme's status: planned (it runs again) or closed. */
    public enum Billstatus {
        PLAN("A"), CLOSE("C");

        private final String code;

        Billstatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
