/*
 * Serves as a scheduled-task entry point for plan calculation. It reads "logid" and "entityNum"
 * from the task parameter map, using 0 and an empty string when a key is absent or unreadable. It
 * then builds a PlanDataCalcRunner from these two values and starts it.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.mds.common.plancalc.PlanDataCalcRunner;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description :  计算计划总入口
 */
public class SOPCalcRunningTask extends AbstractTask {
    /** The Constant logger. */
    private static final Log logger = LogFactory.getLog(SOPCalcRunningTask.class);

    @Override
    public void execute(final RequestContext ctx, final Map<String, Object> params) {
        final Long logid = MapUtils.getLong(params, "logid", 0L);
        final String entityNum = MapUtils.getString(params, "entityNum", "");
        new PlanDataCalcRunner(logid, entityNum).start();

    }

}
