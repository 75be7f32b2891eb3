/*
 * The step log of a plan calculation on its scheme (mds_planexec), as the forecast's: a failed
 * step carries the bill's runninglog_tag.
 */
package kd.mmc.mds.common.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class KDCloudMdsLogRecorder extends ExecuteForecastCalLogRecorder {
    public KDCloudMdsLogRecorder(ORM orm, DynamicObject scheme) {
        super(orm, scheme, "runninglog_tag");
    }
}
