/*
 * Keys of the setoff field mapping (mds_setofffieldset) and its target, the setoff report
 * mds_fnreport.
 */
package kd.mmc.mds.common.entity;

import java.util.List;

public class SetoffFieldSetConst {
    /**
     * The report's reserved fields, which the setoff run fills itself and no mapping may target:
     * its id, the setting, the version, the forecast and the setoff quantities.
     */
    public static final List<String> FIXED_FIELDS = List.of("id", "setid", "setoffverid", "forecastqty", "setoffqty");

    private SetoffFieldSetConst() {
    }
}
