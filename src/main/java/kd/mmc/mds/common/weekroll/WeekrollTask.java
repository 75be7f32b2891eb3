/*
 * The scheduled task of a week roll job: runs the roll of the scheme named by "billid".
 */
package kd.mmc.mds.common.weekroll;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public class WeekrollTask extends AbstractTask {
    @Override
    public void execute(RequestContext context, Map<String, Object> params) {
        WeekrollExecUtil.exec(Long.valueOf(String.valueOf(params.get("billid"))), false);
    }
}
