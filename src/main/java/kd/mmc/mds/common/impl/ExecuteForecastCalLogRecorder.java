/*
 * The step log of a forecast calculation: one execlogeentry row of the scheme (mds_forecastcal)
 * a step, with its number, name, result ("1" done, "0" failed) and minutes taken. The scheme is
 * stored at each step, so it shows the steps so far; a failed step also carries the plan's
 * runninglog (the field KDCloudMdsLogRecorder names otherwise), and the plan is stored with it.
 */
package kd.mmc.mds.common.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;

public class ExecuteForecastCalLogRecorder implements IMDSExecuteLogRecorder {
    private static final String ENTRY = "execlogeentry";
    private final ORM orm;
    private final DynamicObject scheme;
    private final String messageField;

    public ExecuteForecastCalLogRecorder(ORM orm, DynamicObject scheme) {
        this(orm, scheme, "runninglog");
    }

    protected ExecuteForecastCalLogRecorder(ORM orm, DynamicObject scheme, String messageField) {
        this.orm = orm;
        this.scheme = scheme;
        this.messageField = messageField;
    }

    @Override
    public void initMDSRunLog() {
        scheme.getDynamicObjectCollection(ENTRY).clear();
    }

    @Override
    public void createStepLog(int index, String stepName, long startTime, DynamicObject bill, boolean success) {
        DynamicObject step = orm.newDynamicObject(scheme.getDataEntityType().getName() + "." + ENTRY);
        step.set("entrystepseq", String.valueOf(index));
        step.set("entrystepname", stepName);
        step.set("entryresult", success ? "1" : "0");
        step.set("entryoperatmin", BigDecimal.valueOf(System.currentTimeMillis() - startTime).divide(BigDecimal.valueOf(60000), 3, RoundingMode.HALF_UP));
        if (!success) {
            step.set("entrydetailmsg", bill.getString(messageField));
            SaveServiceHelper.update(bill);
        }
        scheme.getDynamicObjectCollection(ENTRY).add(step);
        SaveServiceHelper.update(scheme);
    }
}
