/*
 * The SOP plan calculation of one calculation log (mds_plancalclog). The log names its scheme
 * (field calcscheme), loaded as a record of entityNum. The scheme's source (sourcetype: a version,
 * an integration rule or a data configuration; record sourcename) is computed into its target
 * version's (predversion) forecast data, with no outlook cut-off and replacing what the target
 * held, and that data is carried over to the version's plan data. The log shows the run as the
 * calculation log form reads it: status B while running, one step row a step, the percent done,
 * then C, or D when the scheme cannot run, or E when a step throws; start, end and minutes taken.
 */
package kd.mmc.mds.common.plancalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mpscmm.msplan.mrp.common.enums.ResultEnum;

public class PlanDataCalcRunner {
    private static final String ENTRY = "execlogeentry";
    private static final String[] FIELDS = { "sourcetype", "sourcename", "predversion" };
    private static final String[] STEPS = {
            ResManager.loadKDString("验证数据的正确性。", "PlanDataCalcRunner_1", "mmc-mds-common"),
            ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "PlanDataCalcRunner_2", "mmc-mds-common"),
            ResManager.loadKDString("调用接口同步数据到计划数据。", "PlanDataCalcRunner_3", "mmc-mds-common") };
    private final Long logid;
    private final String entityNum;
    private DynamicObject log;
    private int done;
    private long stepStart;

    public PlanDataCalcRunner(Long logid, String entityNum) {
        this.logid = logid;
        this.entityNum = entityNum;
    }

    public void start() {
        log = BusinessDataServiceHelper.loadSingle(logid, "mds_plancalclog");
        if (log == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("计算日志“%1$s”不存在，计算方案实体：“%2$s”。",
                    "PlanDataCalcRunner_0", "mmc-mds-common"), logid, entityNum));
        }
        long begin = System.currentTimeMillis();
        stepStart = begin;
        log.set("calculatestatus", "B");
        log.set("stepcount", STEPS.length);
        log.set("calculatepro", BigDecimal.ZERO);
        log.set("startdate", new Date(begin));
        log.set("enddate", null);
        log.set("summin", null);
        log.getDynamicObjectCollection(ENTRY).clear();
        SaveServiceHelper.update(log);
        String status = "C";
        try {
            DynamicObject scheme = entityNum == null || entityNum.isEmpty() || log.getDynamicObject("calcscheme") == null ? null
                    : BusinessDataServiceHelper.loadSingle(log.getDynamicObject("calcscheme").getPkValue(), entityNum);
            String reason = reason(scheme);
            if (reason != null) {
                status = "D";
                step(reason);
            } else {
                step(null);
                new CalculateDataSetHandler().calculate(scheme, FIELDS, null, true, false);
                step(null);
                sync(scheme.getDynamicObject("predversion"));
                step(null);
            }
        } catch (RuntimeException e) {
            status = "E";
            step(String.valueOf(e.getMessage()));
        }
        log.set("calculatestatus", status);
        log.set("enddate", new Date());
        log.set("summin", minutes(begin));
        SaveServiceHelper.update(log);
    }

    /** Why the scheme cannot run, or null. */
    private static String reason(DynamicObject scheme) {
        if (scheme == null) {
            return ResManager.loadKDString("计算方案不存在。", "PlanDataCalcRunner_4", "mmc-mds-common");
        }
        if (scheme.getString(FIELDS[0]) == null || scheme.getDynamicObject(FIELDS[1]) == null) {
            return ResManager.loadKDString("来源为空，请确认。", "PlanDataCalcRunner_5", "mmc-mds-common");
        }
        if (scheme.getDynamicObject(FIELDS[2]) == null) {
            return ResManager.loadKDString("目标版本为空，请确认。", "PlanDataCalcRunner_6", "mmc-mds-common");
        }
        return null;
    }

    /** The version's forecast data carried over to its plan data through a sync log. */
    private static void sync(DynamicObject version) {
        DynamicObject syncLog = BusinessDataServiceHelper.newDynamicObject("mds_syncplanlog");
        syncLog.set("version", version);
        syncLog.set("direction", "B");
        syncLog.set("status", "C");
        syncLog.set("enable", "1");
        syncLog.set("creator", RequestContext.get().getCurrUserId());
        syncLog.set("createtime", new Date());
        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), SaveServiceHelper.save(new DynamicObject[] { syncLog })[0]);
    }

    /** Adds the row of the current step, done when failure is null, and stores the log with its percent. */
    private void step(String failure) {
        DynamicObject row = log.getDynamicObjectCollection(ENTRY).addNew();
        row.set("entrystepseq", String.valueOf(done + 1));
        row.set("entrystepname", STEPS[done]);
        row.set("entryresult", failure == null ? ResultEnum.SUCCESS.getValue() : "0");
        row.set("entryoperatmin", minutes(stepStart));
        row.set("entrydetailmsg", failure);
        if (failure == null) {
            done++;
            log.set("calculatepro", BigDecimal.valueOf(done * 100L / STEPS.length));
        }
        SaveServiceHelper.update(log);
        stepStart = System.currentTimeMillis();
    }

    private static BigDecimal minutes(long since) {
        return BigDecimal.valueOf(System.currentTimeMillis() - since).divide(BigDecimal.valueOf(60000), 3, RoundingMode.HALF_UP);
    }
}
