/*
 * The forecast calculation's states and locks (on its scheme mds_forecastcal): the same as the
 * plan calculations' in CalcuColumns.
 */
package kd.mmc.mds.common.util;

public class ForecastCalUtil extends CalcuColumns {
    private ForecastCalUtil() {
    }
}
