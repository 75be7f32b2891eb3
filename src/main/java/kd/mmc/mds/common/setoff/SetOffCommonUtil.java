/*
 * Shared steps of the setoff run.
 */
package kd.mmc.mds.common.setoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SetOffCommonUtil {
    private SetOffCommonUtil() {
    }

    /**
     * Stops the setoff run of the log: its stored status becomes C (stopped). The run itself
     * (FNSetoffExecUtil.exec) is done within the request that starts it, so no step is left to
     * cancel once a person can ask for the stop.
     */
    public static void stoptask(Long setofflogId) {
        DynamicObject setofflog = BusinessDataServiceHelper.loadSingle(setofflogId, "mds_setofflog");
        setofflog.set("execstat", "C");
        SaveServiceHelper.save(new DynamicObject[] {setofflog});
    }
}
