/*
 * Records the numbered steps of a calculation run on its scheme.
 */
package kd.mmc.mds.common.itf;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMDSExecuteLogRecorder {
    /** Starts the run's log: the steps of an earlier run are dropped. */
    void initMDSRunLog();

    /** Adds step index, begun at startTime (epoch millis), as done or failed for the bill. */
    void createStepLog(int index, String stepName, long startTime, DynamicObject bill, boolean success);
}
