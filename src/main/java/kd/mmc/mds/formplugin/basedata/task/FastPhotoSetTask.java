/*
 * The scheduled task of a snapshot job: takes the snapshot its parameters (the snapshot
 * settings) describe.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.mds.common.util.FastPhotoUtils;

public class FastPhotoSetTask extends AbstractTask {
    @Override
    public void execute(RequestContext context, Map<String, Object> params) {
        FastPhotoUtils.runFastPhotoImediatly(params);
    }
}
