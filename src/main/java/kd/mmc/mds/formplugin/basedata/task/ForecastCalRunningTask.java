/*
 * Runs a scheduled forecast calculation for one calculation plan and records the outcome on its
 * scheme record. execute loads the plan and the scheme from the task parameters, then picks one of
 * two pipelines by the system setting forecastlocalmodel: calculatingByAlgoX hands the computation
 * to CalculateDataSetHandler, while calculating batches materials through ForecastCalRunTask and
 * checks the date-column count. Both pipelines first run validateData, which checks the plan, its
 * target version and its source. Validation fills a shared params map, adds material ids to the
 * instance field materialsSet and adds empty-version names to logs. After calculating, data is
 * synced through PlanDataToFcDataTranUtil, numbered step logs are written through an
 * ExecuteForecastCalLogRecorder, and the plan's modify lock is released; failures leave a
 * runninglog message on the plan and an error calc status on the scheme.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.impl.ExecuteForecastCalLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.ForecastCalUtil;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

/**
 * 预测计算方案----执行预测计算
 */
public class ForecastCalRunningTask extends AbstractTask
{
    private static final Log log = LogFactory.getLog(ForecastCalRunningTask.class);

    /**
     * Route for the pur database, used by the raw SQL that reads and deletes rows of
     * t_mds_fcdatadtlent.
     */
    private static final DBRoute pur = new DBRoute("pur");

    /**
     * Material ids gathered during validation by validateMaterials and validateDeliveryQuerySet;
     * startCalculate later cuts this set into batches, and its size appears in a step log. It
     * belongs to the task instance, so ids accumulate across every version checked in one run.
     */
    private final Set<String> materialsSet = new HashSet<>(256);

    /**
     * Plan field that receives the failure or warning message shown for a run.
     */
    private static final String CO_RUNNINGLOG = "runninglog";

    // 记录没有预测数据的版本名称
    private final List<String> logs = new ArrayList<>(16);

    /**
     * 执行任务
     *
     * @param requestContext 请求上下文
     * @param params 参数(上下文信息)
     * @throws KDException 异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Both ids come from the scheduler parameters; a missing plan or scheme ends the task with
        // only an info log and nothing saved.
        Object calplanid = params.get("calplanid");
        DynamicObject forecastcalplan = BusinessDataServiceHelper.loadSingle(calplanid, "mds_forecastcalplan");
        if(forecastcalplan == null){
            log.info("ForecastCalRunningTask: forecastcalplan is null");
            return;
        }

        Object schemeid = params.get("schemeid");
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if(forecastcal == null){
            log.info("ForecastCalRunningTask: forecastcal is null");
            return;
        }

        // Both branches map the boolean result the same way: success gives the status from
        // getStatus with a FINISH calc status, and failure resets the status to PLAN with ERROR.
        // The setting defaults to "true", so the AlgoX pipeline runs unless it is configured to
        // another value.
        try {
            // 按系统配置选择计算方式
            if("true".equals(MDSUtils.getMdsSysConfig("forecastlocalmodel", "true"))){
                boolean result = calculatingByAlgoX(forecastcalplan, schemeid);
                if(result){
                    forecastcal.set("status", getStatus(params));
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.FINISH.getCode());
                }else {
                    forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
                }
            } else {
                boolean result = calculating(forecastcalplan, schemeid);
                if(result){
                    forecastcal.set("status", getStatus(params));
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.FINISH.getCode());
                }else {
                    forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
                    forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());
                }

            }

            // Persists status and calstatus on the instance loaded in execute; the pipelines load
            // and save their own instance of the scheme for timing and step logs.
            SaveServiceHelper.update(forecastcal);
        } catch (Exception e){
            // Reached when a pipeline rethrows; the stack trace, one frame per CRLF-terminated
            // line, becomes a single execution log entry.
            log.error("ForecastCalRunningTask:error....", e);
            StackTraceElement[] errorSTArray = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            for (StackTraceElement errorST : errorSTArray) {
                if (errorST != null) {
                    sb.append(errorST).append("\r\n");
                }
            }
            // The entry is appended to execlogeentry with seq and entrystepseq both fixed at 1,
            // whatever entries already exist.
            DynamicObjectCollection clist = forecastcal.getDynamicObjectCollection("execlogeentry");
            ORM orm = ORM.create();
            DynamicObject entryLogInfo = orm.newDynamicObject("mds_forecastcal.execlogeentry");
            entryLogInfo.set("seq", String.valueOf(1));
            entryLogInfo.set("entrystepseq",String.valueOf(1));
            // Traces of 255 characters or more are cut to their first 200; shorter ones are stored
            // whole. For example, a 300-character trace keeps 200 characters and a 254-character
            // trace keeps all 254.
            if(sb.toString().length() >= 255){
                entryLogInfo.set("entrydetailmsg", sb.toString().substring(0, 200));
            }else {
                entryLogInfo.set("entrydetailmsg", sb.toString());
            }

            clist.add(entryLogInfo);
            // The scheme ends in the same PLAN and ERROR state as a pipeline that returned false.
            forecastcal.set("status", ForecastCalUtil.Billstatus.PLAN.getCode());
            forecastcal.set("calstatus", ForecastCalUtil.CalcStatus.ERROR.getCode());

            SaveServiceHelper.update(forecastcal);
        }
    }

    /**
     * 目标版本数据不存在时新建
     * @param forecastcalplan
     */
    private void getMdsDataPredversion(DynamicObject forecastcalplan) {
        // Used by the AlgoX path when the source is not a split rule. Looks up the mds_data record
        // whose fcvrnnum matches the target version's primary key and, when none exists, saves a
        // new one in billstatus A with the version number as billno and the plan's org, creator
        // and modifier. An existing record is left unchanged.
        DynamicObject predversion = (DynamicObject)forecastcalplan.get("predversion");
        QFilter filter = new QFilter("fcvrnnum", "=", predversion.getPkValue());
        String sql = "fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts ,billstatus, enablestatus, modifytime, modifier";
        DynamicObject mdsDataPre = BusinessDataServiceHelper.loadSingle("mds_data", sql, new QFilter[]{filter});
        if(mdsDataPre == null) {
            DynamicObject pred = BusinessDataServiceHelper.newDynamicObject("mds_data");
            pred.set("fcvrnnum", predversion);
            pred.set("billstatus", "A");
            pred.set("billno", predversion.get("number"));
            pred.set("enablestatus", "A");
            pred.set("org", forecastcalplan.get("org"));
            pred.set("creator", forecastcalplan.get("creator"));
            pred.set("createtime", new Date());
            pred.set("modifier", forecastcalplan.get("modifier"));
            pred.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{pred});
        }
    }

    /**
     * AlgoX pipeline: validates, logs steps, prepares the target mds_data record, delegates the
     * calculation to CalculateDataSetHandler and then syncs results. It returns false when
     * validation fails, and any exception is written to the plan and rethrown to execute. The
     * finally block releases the plan's modify lock and saves start, end and duration on the
     * scheme on every exit.
     */
    private boolean calculatingByAlgoX(DynamicObject forecastcalplan, Object schemeid) {
        if (forecastcalplan == null) {
            return false;
        }
        log.info("ForecastCalRunningTask: calculating start...");
        // The scheme is reloaded here rather than passed in, so the timing fields and step logs
        // are saved on this separate instance.
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if(forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return false;
        }
        ORM orm = ORM.create();
        // index is increased before each createStepLog call, so steps are numbered 1, 2, 3 in the
        // order they are logged.
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(orm, forecastcal);
        recorder.initMDSRunLog();

        Integer index = 0;

        long startTime = System.currentTimeMillis();
        // startdate and enddate are stored as epoch milliseconds.
        forecastcal.set("startdate", startTime);

        Map<String, Object> params = new HashMap<>();

        // currentTime marks the start of the step being logged and is reset before each timed
        // step, so each step log covers only its own span.
        long currentTime = System.currentTimeMillis();
        boolean result = true; //默认计算成功

        try {
            // validateData fills params with pre, source, relations, pkList or issplitcorl, and
            // fills materialsSet and logs; everything below reads those results.
            result = validateData(forecastcalplan, params);

            //其中一项数据有问题
            if(!result) {
                recorder.createStepLog(++index, ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, result);
                return false;
            }

            //有版本不存在
            if (!logs.isEmpty()) {
                // Empty versions are only a warning: the message lists at most 20 version names,
                // and the run continues.
                forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("%s：版本数据为空。", "ForecastCalRunningTask_37", "mmc-mds-formplugin",       new Object[0]), logs.toString()));
            }

            recorder.createStepLog(++index, ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);

            recorder.createStepLog(++index, String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。", "ForecastCalRunningTask_24", "mmc-mds-formplugin", new Object[0]), materialsSet.size()), currentTime, forecastcalplan, true);
            //获取目标版本数据
            Object issplitcorl = params.get("issplitcorl");
            // issplitcorl is present only when the plan's source type is mds_splitcorl; in that
            // case no target version record is prepared.
            if(null == issplitcorl) {
                getMdsDataPredversion(forecastcalplan);
            }

            currentTime = System.currentTimeMillis();
            log.info("ForecastCalRunningAlgoXTask:计算开始："  + currentTime);
            String changeWay = forecastcalplan.getString("changeway");
            CalculateDataSetHandler calculateDataSetHandler = new CalculateDataSetHandler();
            // The plan's primary key, entity name and change mode go to CalculateDataSetHandler,
            // which performs the calculation for this path; the trailing false is passed as is.
            calculateDataSetHandler.calculate(forecastcalplan.getPkValue(), "mds_forecastcalplan",changeWay,false);

            recorder.createStepLog(++index, ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);


            currentTime = System.currentTimeMillis();
            log.info(String.format("ForecastCalRunningTask->sycnData同步开始时间：%s", currentTime));
            // Split-rule plans sync every source version listed in the rule's entries; other plans
            // sync only the target version.
            if(null == issplitcorl) {
                syncDataToNewPlan(forecastcalplan);  //回写计算数据至新接口
            } else {
                syncDataToNewPlanBySplit(forecastcalplan, "forecast");
            }

            log.info(String.format("ForecastCalRunningTask->sycnData同步结束时间：%s", System.currentTimeMillis()));

            recorder.createStepLog(++index,ResManager.loadKDString("调用接口同步数据到新单据。", "ForecastCalRunningTask_4", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);
        } catch (Exception e) {
            log.error("ForecastCalRunningTask:calculateException....", e);
            // Same 255/200 truncation as in execute; a null message is stored as null.
            if(e.getMessage() != null && e.getMessage().length() >= 255){
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage().substring(0, 200));
            }else {
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage());
            }
            //计算失败
            result = false;
            recorder.createStepLog(++index, ResManager.loadKDString("运行时异常，请检查数据的正确性。", "ForecastCalRunningTask_5", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, result);
            // Rethrowing lets execute record the stack trace and mark the scheme as failed.
            throw e;
        } finally {
            // Runs on every exit, including the early return after failed validation. Duration is
            // in seconds: a run from 1000 ms to 13500 ms stores 12.5 in summin.
            ForecastCalUtil.releaseLock("mds_forecastcalplan", "modify", String.valueOf(forecastcalplan.getPkValue()));
            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - startTime) / 1000.0F;
            forecastcal.set("enddate", endtime);
            forecastcal.set("summin", seconds);
            SaveServiceHelper.update(forecastcal);
        }

        log.info("ForecastCalRunningTask: calculating end...");

        // result is always true here: the only false path returns early, and exceptions are
        // rethrown.
        return result;
    }


    /**
     * Local pipeline: same validation and step logging as the AlgoX path, but it computes by
     * batching materials through startCalculate, rejects targets with more than 150 date columns
     * and always syncs only the target version. Returns false when validation or calculation
     * fails; exceptions are written to the plan and rethrown, and the finally block handles lock
     * release and timing.
     */
    private boolean calculating(DynamicObject forecastcalplan, Object schemeid) {
        if(forecastcalplan == null){
            return false;
        }

        log.info("ForecastCalRunningTask: calculating start...");
        DynamicObject forecastcal = BusinessDataServiceHelper.loadSingle(schemeid, "mds_forecastcal");
        if(forecastcal == null) {
            log.info("ForecastCalRunningTask: forecastcal is null");
            return false;
        }
        ORM orm = ORM.create();
        IMDSExecuteLogRecorder recorder = new ExecuteForecastCalLogRecorder(orm, forecastcal);
        recorder.initMDSRunLog();

        Integer index = 0;

        long startTime = System.currentTimeMillis();
        forecastcal.set("startdate", startTime);

        Map<String, Object> params = new HashMap<>();

        long currentTime = System.currentTimeMillis();
        try {
            boolean validateResult = validateData(forecastcalplan, params);

            //其中一项数据有问题
            if(!validateResult) {
				recorder.createStepLog(++index,
						ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]), currentTime,
						forecastcalplan, false);
                return false;
            }

            //有版本不存在
            if (!logs.isEmpty()) {
                forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("%s：版本数据为空。", "ForecastCalRunningTask_37", "mmc-mds-formplugin",       new Object[0]), logs.toString()));
            }

			recorder.createStepLog(++index, ResManager.loadKDString("验证数据的正确性。", "ForecastCalRunningTask_0", "mmc-mds-formplugin", new Object[0]),
					currentTime, forecastcalplan, true);

			recorder.createStepLog(++index,
					String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。", "ForecastCalRunningTask_24", "mmc-mds-formplugin", new Object[0]),
							materialsSet.size()),
					currentTime, forecastcalplan, true);
            currentTime = System.currentTimeMillis();
			// startCalculate also puts the target mds_data record into params under preData, which
			// getDateNodeColumn reads next.
			boolean result = startCalculate(forecastcalplan, params);
            if(!result) {
				recorder.createStepLog(++index, ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, false);
                return false;
            }

            // Counted after the batches have written their rows. More than 150 distinct date
            // nodes, or week starts for weekly versions, throws an exception that the catch below
            // records and rethrows; exactly 150 passes.
            int columnSize = getDateNodeColumn(params);
            if(columnSize > 150){
                throw new KDBizException(ResManager.loadKDString("分录时间节点超过150列。", "ForecastCalRunningTask_6", "mmc-mds-formplugin", new Object[0]));
            }

			recorder.createStepLog(++index, ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "ForecastCalRunningTask_3", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);

            currentTime = System.currentTimeMillis();
            log.info(String.format("ForecastCalRunningTask->sycnData start：%s", currentTime));
            // Here the target version is synced whatever the source type, with no split-rule
            // branch.
            syncDataToNewPlan(forecastcalplan);  //回写计算数据至新接口
            log.info(String.format("ForecastCalRunningTask->sycnData end：%s", System.currentTimeMillis()));

			recorder.createStepLog(++index, ResManager.loadKDString("调用接口同步数据到新单据。", "ForecastCalRunningTask_4", "mmc-mds-formplugin", new Object[0]), currentTime, forecastcalplan, true);
        } catch (Exception e) {
            log.error("ForecastCalRunningTask:calculateException....", e);
            if(e.getMessage() != null && e.getMessage().length() >= 255){
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage().substring(0, 200));
            }else {
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage());
            }

			recorder.createStepLog(++index, ResManager.loadKDString("运行时异常，请检查数据的正确性。", "ForecastCalRunningTask_5", "mmc-mds-formplugin", new Object[0]),
					currentTime, forecastcalplan, false);
            // Rethrown to execute, which stores the stack trace and marks the scheme as failed.
            throw e;
        } finally {

            // Lock release and duration saving run on every exit path, including the early false
            // returns.
            ForecastCalUtil.releaseLock("mds_forecastcalplan", "modify", String.valueOf(forecastcalplan.getPkValue()));
            Long endtime = System.currentTimeMillis();

            float seconds = (endtime - startTime) / 1000.0F;
            forecastcal.set("enddate", endtime);
            forecastcal.set("summin", seconds);

            SaveServiceHelper.update(forecastcal);
        }

        log.info("ForecastCalRunningTask: calculating end...");

        return true;
    }

    /**
     * 开始计算
     * @param forecastcalplan
     * @param params
     */
    private boolean startCalculate(DynamicObject forecastcalplan, Map<String, Object> params) {

    	// Calculates into the target version's mds_data record batch by batch. Materials come from
    	// materialsSet, filled during validation, and are cut into batches of 200. Each batch
    	// receives its own copy of the id list together with the shared params and the plan.
    	if (forecastcalplan == null) {
    		return false;
    	}

        // Checked again because this method reads the target version directly; on null the plan
        // gets a message and nothing is calculated.
        DynamicObject predversion = (DynamicObject)forecastcalplan.get("predversion");
        if(predversion == null){
            forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin", new Object[0]));
            return false;
        }

        // 获取目标版本数据
        DynamicObject mdsDataPre = getMdsDataPre(forecastcalplan, predversion);
        // getMdsDataPre either creates the record or, for change mode 0, clears its detail rows
        // before any batch runs.
        params.put("preData", mdsDataPre);

        // Example: 450 materials send batches when the counter reaches 200 and 400 inside the
        // loop, and the remaining 50 are sent after it.
        int batchSize = 200;
        List<String> subList = new ArrayList<>(batchSize);

        int i = 0;
        try{
            if(materialsSet != null) {
                for(String materialId : materialsSet){
                    subList.add(materialId);
                    ++ i;
                    if(i % batchSize == 0){
                        // A copy is passed so that clearing subList does not change the list the
                        // batch holds. call is invoked directly rather than submitted to an
                        // executor, so the loop waits for each batch to return before filling the
                        // next.
                        ForecastCalRunTask forecastCalRunTask = new ForecastCalRunTask(new ArrayList<>(subList), params, forecastcalplan);
                        forecastCalRunTask.call();
                        subList.clear();
                    }
                }
            }

            // Sends the final partial batch; nothing is sent here when the count is an exact
            // multiple of 200 or the set is empty.
            if(!subList.isEmpty()){
                ForecastCalRunTask forecastCalRunTask = new ForecastCalRunTask(new ArrayList<>(subList), params, forecastcalplan);
                forecastCalRunTask.call();
            }
        } catch (Exception e){
            // Any batch failure stops the remaining batches and returns false with the truncated
            // message on the plan; batches already sent are not rolled back here.
            log.error("ForecastCalRunningTask:多线程.--------error：" + System.currentTimeMillis(), e);
            if(e.getMessage() != null && e.getMessage().length() >= 255){
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage().substring(0, 200));
            }else {
                forecastcalplan.set(CO_RUNNINGLOG, e.getMessage());
            }

            return false;
        }

        log.info("ForecastCalRunningTask:多线程结束----时间：" + System.currentTimeMillis());

        // Saves the plan, including any runninglog warning set earlier in the run.
        SaveServiceHelper.update(forecastcalplan);

        // Once all batches have run, the target record is set to billstatus A with the plan's
        // modifier and the current time.
        DynamicObject preData = (DynamicObject) params.get("preData");
        if(preData != null){
            preData.set("modifier", forecastcalplan.get("modifier"));
            preData.set("modifytime", new Date());
            preData.set("billstatus", "A");
            SaveServiceHelper.update(new DynamicObject[]{preData});
        }

        return true;
    }

    /**
     * 获取当前版本数据
     * @param forecastcalplan
     * @param predversion
     * @return
     */
    private DynamicObject getMdsDataPre(DynamicObject forecastcalplan, DynamicObject predversion){
        // Finds the target version's mds_data record by version number. When none exists, a new
        // record is saved in billstatus C and returned at once, so there are no old detail rows to
        // delete.
        QFilter filter = new QFilter("fcvrnnum.number", "=", predversion.get("number"));
        String sql = "fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts ,billstatus, enablestatus, modifytime, modifier";
        DynamicObject mdsDataPre = BusinessDataServiceHelper.loadSingle("mds_data", sql, new QFilter[]{filter});
        if(mdsDataPre == null) {
            DynamicObject pred = BusinessDataServiceHelper.newDynamicObject("mds_data");
            pred.set("fcvrnnum", predversion);
            pred.set("billstatus", "C");
            pred.set("billno", predversion.get("number"));
            pred.set("enablestatus", "A");
            pred.set("org", forecastcalplan.get("org"));
            pred.set("creator", forecastcalplan.get("creator"));
            pred.set("createtime", new Date());
            pred.set("modifier", forecastcalplan.get("modifier"));
            pred.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{pred});

            return pred;
        }

        /**
         * 变更方式为0时，在新事务中删除当前版本的分录数据
         */
        String changeWays = forecastcalplan.getString("changeway");
        // With change mode 0, all detail rows of the existing record are deleted before
        // recalculation; any other mode keeps them.
        if("0".equals(changeWays)) {
            // The delete runs inside a TX.requiresNew handle, which the try-with-resources closes
            // when the block ends.
            try(TXHandle h = TX.requiresNew()){
                log.info("ForecastCalRunningTask删除分录start--------：" + System.currentTimeMillis());

                String deletesql = "delete from t_mds_fcdatadtlent where fid = " + mdsDataPre.getPkValue();
                DB.execute(pur, deletesql);
            } finally {
                log.info("ForecastCalRunningTask删除分录end--------：" + System.currentTimeMillis());
            }
        }

        return mdsDataPre;
    }
	
	/**
	*	数据的正确性校验。
	*	@param	forecastcalplan	计划
	*/
	private boolean validateData(DynamicObject forecastcalplan, Map<String, Object> params) {

		// Checks run in this order: plan enabled, plan submitted, target version (unless the
		// source is a split rule), source present, source-specific checks, then relations. The
		// first failure writes its message to runninglog and returns false, and the later checks
		// are skipped.
		if (forecastcalplan == null) {
			return false;
		}

		// 校验预测计算方案是否启用
		String calstatus = forecastcalplan.getString("calstatus");
		String sourcetype = forecastcalplan.getString("sourcetype");
		// Per the messages, calstatus "0" means the plan is disabled and billstatus A means it has
		// not been submitted.
		if ("0".equals(calstatus)) {
			// 预测计算方案：%s已禁用。
			forecastcalplan.set(CO_RUNNINGLOG,
					String.format(
							ResManager.loadKDString("预测计算方案：%s已禁用。", "ForecastCalRunningTask_25",
									"mmc-mds-formplugin", new Object[0]),
							forecastcalplan.getString("billno")));
			return false;
		}

		// 校验预测计算方案是否提交
		String billstatus = forecastcalplan.getString("billstatus");
		if ("A".equals(billstatus)) {
			// 预测计算方案：%s尚未提交。
			forecastcalplan.set(CO_RUNNINGLOG,
					String.format(
							ResManager.loadKDString("预测计算方案：%s尚未提交。", "ForecastCalRunningTask_26",
									"mmc-mds-formplugin", new Object[0]),
							forecastcalplan.getString("billno")));
			return false;
		}

		// 获取来源单据
		DynamicObject forecast = forecastcalplan.getDynamicObject("forecast");
		// Split-rule sources skip the target version check and set issplitcorl instead, which
		// later changes both target preparation and syncing.
		if (!"mds_splitcorl".equals(sourcetype)) {
			// 获取目标单据
			DynamicObject predversion = (DynamicObject) forecastcalplan.get("predversion");
			if (predversion == null) {
				forecastcalplan.set(CO_RUNNINGLOG,
						ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin", new Object[0]));
				return false;
			}

			// 校验目标版本
			boolean validPred = validateVrds(forecastcalplan, predversion, "pred", false);
			if (!validPred) {
				return false;
			}

			params.put("pre", predversion);
		} else {
			params.put("issplitcorl", true);
		}

		// A missing source fails for every type, but a message is written only for the three
		// listed types; for any other type runninglog keeps its earlier value.
		if (forecast == null) {
			if ("mds_vrds".equals(sourcetype)) {
				forecastcalplan.set(CO_RUNNINGLOG,
						ResManager.loadKDString("预测为空，请确认。", "ForecastCalRunningTask_11", "mmc-mds-formplugin", new Object[0]));
			} else if ("mds_corl".equals(sourcetype)) {
				forecastcalplan.set(CO_RUNNINGLOG,
						ResManager.loadKDString("预测整合规则定义为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin", new Object[0]));
			} else if ("mds_deliveryqueryset".equals(sourcetype)) {
				forecastcalplan.set(CO_RUNNINGLOG,
						ResManager.loadKDString("发货查询方案为空，请确认。", "ForecastCalRunningTask_38", "mmc-mds-formplugin", new Object[0]));
			}
			return false;
		}

		// 校验来源预测状态
		boolean validForecast = true;

		// Source types not listed here, including mds_splitcorl, skip these checks and go straight
		// to getRelations.
		if ("mds_vrds".equals(sourcetype)) {
			validForecast = validateVrds(forecastcalplan, forecast, "forecast", true);
		} else if ("mds_corl".equals(sourcetype)) {
			validForecast = validateCorl(forecastcalplan, forecast);
		} else if ("mds_deliveryqueryset".equals(sourcetype)) {
			validForecast = validateDeliveryQuerySet(forecastcalplan, forecast);
		}else if ("mrp_resource_dataconf_rgt".equals(sourcetype)) {
			validForecast = validateDataConfig(forecastcalplan, forecast);
		}

		if (!validForecast) {
			return false;
		}

		// source is put into params only after the source has passed its checks.
		params.put("source", forecast);
	
		// 获取单据之间关系
		validForecast = getRelations(forecastcalplan, forecast, params, sourcetype);
		if (!validForecast) {
			return false;
		}
		return true;
	}

    /**
     * 校验发货查询方案
     * @param forecastcalplan
     * @param forecast
     * @return
     */
    private boolean validateDeliveryQuerySet(DynamicObject forecastcalplan, DynamicObject forecast) {
        // Collects the distinct material ids returned by the delivery query into materialsSet. A
        // query error is written to runninglog and fails the check.
        if (forecastcalplan == null || forecast == null) {
            return false;
        }

        DataSet dataSet = null;
        try {
            DeliveryQueryManger deliveryQueryManger = DeliveryQueryManger.create(forecast.getPkValue());
            // Grouping by materiel yields one row per material id.
            dataSet = deliveryQueryManger.queryDeliverySet().groupBy(new String[]{"materiel"}).finish();
            for(Row row : dataSet){
                materialsSet.add(row.getString("materiel"));
            }
        } catch (Exception ex) {
            forecastcalplan.set(CO_RUNNINGLOG, ex.getMessage());
            return false;
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }
        return true;
    }

    /**
     * 获取单据之间关系
     * @param forecastcalplan
     * @param forecast
     * @param params
     * @return
     */
    private boolean getRelations(DynamicObject forecastcalplan, DynamicObject forecast, Map<String, Object> params, String sourcetype) {
        // Builds the data lookup for the calculation. A corl source gives a weight for each
        // entry's source version; any other source gives its own number as the single version. An
        // empty params map counts as failure, because validateData has already put source into it.
        if (params == null || params.isEmpty()) {
            return false;
        }

        /**
         * 来源版本编码
         */
        List<String> numberList = new ArrayList<>();

        /**
         * 获取单据之间关系。
         */
        if ("mds_corl".equals(sourcetype)) {
            DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(forecast.getPkValue(), "mds_corl");
            if(corl == null){
                forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("预测整合规则定义为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin", new Object[0]));
                return false;
            }

            DynamicObjectCollection entrys = corl.getDynamicObjectCollection("entryentity");
            if (entrys != null && !entrys.isEmpty()) {
                Map<Long, BigDecimal> relations = new HashMap<>(entrys.size());

                for (DynamicObject entry : entrys) {
                    DynamicObject srcvrnnum = (DynamicObject)entry.get("srcvrnnum");
                    if(srcvrnnum == null){
                        continue;
                    }
                    String number = srcvrnnum.getString("number");
                    numberList.add(number);
                    // propt is a percentage turned into a fraction with scale 10 and rounding mode
                    // 4 (half-up), so 25 becomes 0.2500000000. A source version that appears twice
                    // keeps the weight of its last entry.
                    relations.put((Long)srcvrnnum.getPkValue(), entry.getBigDecimal("propt").divide(new BigDecimal("100"), 10, 4));
                }

                params.put("relations", relations);
            } else {
                forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("预测整合规则定义分录数据为空，请检查。", "ForecastCalRunningTask_13", "mmc-mds-formplugin", new Object[0]));
                return false;
            }
        } else {
            // Sources other than corl contribute the number of the source object itself.
            numberList.add(forecast.getString("number"));
        }

        if(!numberList.isEmpty()) {
            QFilter qFilter = new QFilter("fcvrnnum.number", "in", numberList);

            // pkList holds the ids of all mds_data records whose version number is in the list;
            // getPks returns null when none match, and that null is stored as is.
            DynamicObject[] mdsDatas = BusinessDataServiceHelper.load("mds_data", "id, fcvrnnum", new QFilter[]{qFilter});
            List<String> pkList = this.getPks(mdsDatas);
            params.put("pkList", pkList);
        } else {
            // For a corl source this means every entry lacked a source version.
            String message = ("mds_corl".equals(sourcetype) ? ResManager.loadKDString("预测整合规则定义分录数据为空，请检查。", "ForecastCalRunningTask_13", "mmc-mds-formplugin", new Object[0]) : ResManager.loadKDString("预测数据为空，请检查。", "ForecastCalRunningTask_14", "mmc-mds-formplugin", new Object[0]));
            forecastcalplan.set(CO_RUNNINGLOG, message);
            return false;
        }

        return true;
    }

    /**
	* 校验预测整合规则
	* @param  forecastcalplan  预测计算方案
	* @param  forecast  预测整合规则定义单据
	* @return  boolean 返回类型
	*/
    private boolean validateCorl(DynamicObject forecastcalplan, DynamicObject forecast) {
        // Checks the integration rule loaded from cache: enabled, status C, at least one entry,
        // and a valid source version on every entry. Entry versions are validated with type
        // forecast but without the billstatus check, so their mds_data records and materials are
        // inspected as well.
        if(forecastcalplan == null || forecast == null) {
            return false;
        }

        DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(forecast.getPkValue(), "mds_corl");
        if(corl == null){
            forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("预测整合规则定义为空，请确认。", "ForecastCalRunningTask_12", "mmc-mds-formplugin", new Object[0]));
            return false;
        }

        String enable = corl.getString("enable");
        if ("0".equals(enable)) {
            forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("预测关系记录：%s已禁用。", "ForecastCalRunningTask_27", "mmc-mds-formplugin", new Object[0]),corl.getString("name")));
            return false;
        }

        String status = corl.getString("status");
        if (!"C".equals(status)) {
            forecastcalplan.set(CO_RUNNINGLOG,
                String.format(ResManager.loadKDString("预测关系记录：%s尚未提交。", "ForecastCalRunningTask_28", "mmc-mds-formplugin", new Object[0]),
                corl.getString("name")));
            return false;
        }

        DynamicObjectCollection entrys = corl.getDynamicObjectCollection("entryentity");
        if (entrys == null || entrys.isEmpty()) {
            forecastcalplan.set(CO_RUNNINGLOG,
				String.format(ResManager.loadKDString("预测整合规则定义：%s分录数据为空，请检查。", "ForecastCalRunningTask_29", "mmc-mds-formplugin", new Object[0]),
				corl.getString("name")));
            return false;
        }

        for (DynamicObject entry : entrys) {
           // Stops at the first failing entry; a null source version fails without a message,
           // because validateVrds returns false before setting one.
           boolean validateResult = validateVrds(forecastcalplan, entry.getDynamicObject("srcvrnnum"), "forecast", false);
           if(!validateResult){
                return false;
           }
        }

        return true;
    }

    /**
     * 校验版本状态
     */
    private boolean validateVrds(DynamicObject forecastcalplan, DynamicObject version, String type, boolean isValidateStatus) {
        // Checks a version record and, for type forecast, also its mds_data record and materials.
        // isValidateStatus turns on the pending-confirmation check only together with the plan's
        // billstatuscheckbox. A null version fails without setting any message.
        if(version == null){

            return false;
        }

        // Loaded from cache by primary key; a missing record gets the target-version message
        // whichever role the version plays.
        DynamicObject vrds = BusinessDataServiceHelper.loadSingleFromCache(version.getPkValue(), "mds_vrds");
        if(vrds == null){
            forecastcalplan.set(CO_RUNNINGLOG, ResManager.loadKDString("目标版本为空，请确认。", "ForecastCalRunningTask_7", "mmc-mds-formplugin", new Object[0]));

            return false;
        }

        String enable = vrds.getString("enable");
        if ("0".equals(enable)) {
            forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("版本：%s已被禁用。", "ForecastCalRunningTask_30", "mmc-mds-formplugin", new Object[0]),vrds.getString("name")));
            return false;
        }

        String status = vrds.getString("status");
        if (!"C".equals(status)) {
            forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("版本：%s还未提交。", "ForecastCalRunningTask_31", "mmc-mds-formplugin", new Object[0]),vrds.getString("name")));
            return false;
        }

        /**
         * 版本已失效则校验不通过
         */
        Date losedate = vrds.getDate("losedate");
        // A version without losedate never expires; otherwise the result of DateUtil.comp against
        // the current time decides.
        if(losedate != null && !DateUtil.comp(losedate, new Date())){
            forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("版本：%s已失效。", "ForecastCalRunningTask_32", "mmc-mds-formplugin", new Object[0]),vrds.getString("name")));
            return false;
        }

        /**
         * 校验来源预测数据(mds_data)的状态
         */
        if ("forecast".equals(type)) {
            QFilter qfilter = new QFilter("fcvrnnum", "=", vrds.getPkValue());
            String selectProperties = "id, enablestatus, invaldate, billstatus, fcvrnnum.number";
            // A version without an mds_data record is not an error: its name goes into logs,
            // capped at 20 names, and later becomes a warning on the plan.
            DynamicObject mdsData = QueryServiceHelper.queryOne("mds_data", selectProperties, new QFilter[]{qfilter});
            if(mdsData != null){
                /**
                 * 校验失效日期
                 */
                Date invaldate = mdsData.getDate("invaldate");
                // Same expiry rule as losedate, applied to the data record's invaldate.
                if(invaldate != null && !DateUtil.comp(invaldate, new Date())){
                    forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("来源预测计划处理：%s已失效。", "ForecastCalRunningTask_33", "mmc-mds-formplugin", new Object[0]),mdsData.getString("fcvrnnum.number")));
                    return false;
                }
                /**
                 * 校验是否禁用
                 */
                String mdsStatus = mdsData.getString("enablestatus");
                // enablestatus B fails. billstatus A also fails, but only when the caller asks for
                // the status check and the plan's billstatuscheckbox is set.
                if ("B".equals(mdsStatus)) {
                    forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("来源预测计划处理：%s已禁用。", "ForecastCalRunningTask_34","mmc-mds-formplugin", new Object[0]),mdsData.getString("fcvrnnum.number")));
                    return false;
                }

                /**
                 * 勾选单据状态校验时，待确认状态校验不通过
                 */
                String billstatus = mdsData.getString("billstatus");
                // The status check applies only to a direct mds_vrds source, since validateCorl
                // passes false for its entries.
                Boolean statuscheckbox = forecastcalplan.getBoolean("billstatuscheckbox");
                if(isValidateStatus &&  statuscheckbox && "A".equals(billstatus)) {
                    forecastcalplan.set(CO_RUNNINGLOG,String.format(ResManager.loadKDString("来源预测计划处理：%s为待确认状态，请检查。", "ForecastCalRunningTask_35", "mmc-mds-formplugin", new Object[0]),mdsData.getString("fcvrnnum.number")));
                    return false;
                }

                // 根据id校验物料数据
                boolean validateMaterialResult = validateSourceMaterial(forecastcalplan, mdsData.getString("id"), type, vrds);
                if(!validateMaterialResult){
                    return false;
                }
            } else {
                //版本数据为空
                if(logs.size() < 20) {
                    logs.add(vrds.getString("name"));
                }
            }
        }

        return true;
    }

	/**
	*	校验数据配置来源的物料
	*	@param	forecastcalplan	预测计算方案
	*	@param	forecast	来源数据配置
	*/
    private boolean validateDataConfig(DynamicObject forecastcalplan, DynamicObject forecast) {
        // Data-config sources pass their own primary key and no version, so only the material
        // checks apply.
        return validateSourceMaterial(forecastcalplan, forecast.getPkValue(), "mrp_resource_dataconf_rgt", null);
    }

    /**
     * 校验来源单据物料的状态
     * @param forecastcalplan 预测计算方案
     * @param sourceId 数据配置来源时为数据配置主键，否则为mds_data主键
     * @param type
     */
    private boolean validateSourceMaterial(DynamicObject forecastcalplan, Object sourceId, String type, DynamicObject vrds){
        // Reads the material ids and date nodes of the source's detail rows, keeps rows dated on
        // or before today plus the plan's outlookperiod, and checks the distinct ids against the
        // material master. For example, with outlookperiod 30, a row dated 40 days ahead is
        // ignored.
        DataSet dataSet = null;
        Set<String> materialSet = new HashSet<>(128);
        try {
            // 1、查询当前预测单据的所有分录的物料数据
            if("mrp_resource_dataconf_rgt".equals(type)){
                // For data-config sources the rows come from DataFetcher and are renamed to
                // fmaterialid and datenode to match the SQL path; rows without a date node are
                // dropped.
                dataSet = new DataFetcher().getDataSet((Long)sourceId);
                Map<String, String> mdsDataFieldMap = new HashMap<>(4);
                mdsDataFieldMap.put("fmaterialid","detailentity.materialid");
                mdsDataFieldMap.put("datenode","detailentity.datenode");
                String selectFields = mdsDataFieldMap.entrySet().stream().map((entry)-> entry.getValue() + " as " + entry.getKey()).collect(Collectors.joining(","));
                dataSet = dataSet.select(selectFields).filter("datenode is not null");
            }else {
                StringBuilder sb = new StringBuilder();
                // All other sources read the detail table directly by the mds_data id.
                sb.append("select fmaterialid,fdatenode as datenode from t_mds_fcdatadtlent ");
                sb.append("where fid = ");
                sb.append(sourceId);
                dataSet = DB.queryDataSet("fcdatadtlent-01", pur, sb.toString());
            }
            int outlookperiod = forecastcalplan.getInt("outlookperiod");
            Date outlookDate = DateUtil.dateAddDays(new Date(),outlookperiod);
            Map<String,Object> params = new HashMap<>();
            params.put("outlookDate",outlookDate);
            // outlookDate is passed as a named parameter of the filter expression.
            dataSet = dataSet.filter("datenode <= outlookDate",params);
            for (Row row : dataSet) {
                String materialid = row.getString("fmaterialid");
                materialSet.add(materialid);
            }
        } finally {
            // The DataSet is closed on both the success and the failure path.
            if(dataSet != null) {
                dataSet.close();
            }
        }

        if("forecast".equals(type) && vrds != null) {
            log.info(String.format("ForecastCalRunningTask-->版本：%1$s，物料数量：%2$s", vrds.getString("name"), materialSet.size()));
        }

        // 根据id校验物料数据
        List<String> materials = validateMaterials(materialSet);

        // The message names at most five material numbers; an empty id set gives null, which
        // passes.
        if(materials != null && !materials.isEmpty()){
            forecastcalplan.set(CO_RUNNINGLOG, String.format(ResManager.loadKDString("物料：%s已不存在。", "ForecastCalRunningTask_36", "mmc-mds-formplugin", new Object[0]),materials));
            return false;
        }

        return true;
    }

    /**
     * 查询出物料状态不正确的数据
     * @param idSet
     * @return
     */
    private List<String> validateMaterials(Set<String> idSet) {
        // Queries the material master for the given ids whose fstatus is not C or whose fenable is
        // not 1, and returns up to five of their numbers. Blank ids are dropped before the in list
        // is built.
        if(idSet == null || idSet.isEmpty()){
            return null;
        }

        DataSet dataSet = null;
        String ids = idSet.stream().filter(id -> !MDSUtils.isEmpty(id)).collect(Collectors.joining(","));

        List<String> materials = new ArrayList<>(16);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select fid, fnumber, fstatus, fenable from t_bd_material ");
            sb.append("where (fstatus <> 'C' or fenable <> '1') ");
            sb.append("and fid in (");
            sb.append(ids);
            sb.append(") ");

            dataSet = DB.queryDataSet("material-01", DBRoute.base, sb.toString());
            int index= 0;
            for (Row row : dataSet) {
                String number = row.getString("fnumber");
                // Reading stops once five numbers are collected; further rows are not read.
                if(index < 5){
                    materials.add(number);
                    ++ index;
                    continue;
                }
                break;
            }
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }

        // Every id, including those that failed, is added to materialsSet, which feeds the batches
        // in startCalculate and the material count in the step log.
        materialsSet.addAll(idSet);

        return materials;
    }
	
	/**
	 * Counts the distinct date nodes in the target record's detail rows after calculation. For a
	 * target version with cytype 1, dates are first mapped to their week start, so ten dates
	 * spread over three weeks count as 3; other cycle types count each distinct date. Without
	 * preData the result is 0, which passes the 150-column check.
	 */
	private int getDateNodeColumn(Map<String, Object> params) {
		if (params == null) {
			return 0;
		}

		DynamicObject preData = (DynamicObject)params.get("preData");
		if (preData == null) {
			return 0;
		}

		Set<Date> dateNodeSet = new HashSet<>();
		DataSet dataSet = null;
		try {
			String querySql = "select fdatenode from t_mds_fcdatadtlent where fid = ? ";
			dataSet = DB.queryDataSet("queryDateNodeColumn", pur, querySql, new Object[]{preData.getPkValue()});
			for (Row row : dataSet) {
				Date dateNode = row.getDate("fdatenode");
				dateNodeSet.add(dateNode);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		DynamicObject pre = (DynamicObject)params.get("pre");
		if (pre != null) {
			String cytype = pre.getString("cytype");
			if ("1".equals(cytype)) {
				dateNodeSet = getAllMonday(dateNodeSet);
			}
		}

		return dateNodeSet.size();
	}
	
    /**
     * 回写计算数据至新接口
     * @param forecastcalplan
     */
    private void syncDataToNewPlan(DynamicObject forecastcalplan) {
        // Saves one mds_syncplanlog record for the target version with direction B, status C and
        // the current user as creator, then asks PlanDataToFcDataTranUtil to transfer data for
        // that version number. The log is saved first because its primary key is passed to the
        // transfer.
        DynamicObject version = (DynamicObject)forecastcalplan.get("predversion");
        DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
        objlog.set("version", version);
        objlog.set("direction", "B");
        objlog.set("status", "C");
        objlog.set("enable", 1);
        objlog.set("creator", RequestContext.get().getCurrUserId());
        objlog.set("createtime", Calendar.getInstance().getTime());
        SaveServiceHelper.save(new DynamicObject[]{objlog});

        PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), objlog.getPkValue());
    }

     /**
     * 回写计算数据至新接口
     * @param bill
     * @param sourceName
     */
    private void syncDataToNewPlanBySplit(DynamicObject bill, String sourceName) {
        // 来源预测方案
		DynamicObject sourcename = bill.getDynamicObject(sourceName);
        // Loads the split rule referenced by the plan's field and, for each entry in turn, saves a
        // sync log and transfers that entry's source version, so every entry with a source version
        // gets its own log record; entries without one are skipped.
        DynamicObject mds_splitcorl = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourcename.getLong("id")), "mds_splitcorl");
		DynamicObjectCollection entryentity = mds_splitcorl.getDynamicObjectCollection("entryentity");
		
        // 循环分录，按分录中的版本逐个同步
        DynamicObject version;
        for (DynamicObject row : entryentity) {
            version = row.getDynamicObject("srcvrnnum");
            if(version == null){
                continue;
            }
            DynamicObject objlog = ORM.create().newDynamicObject("mds_syncplanlog");
            objlog.set("version", version);
            objlog.set("direction", "B");
            objlog.set("status", "C");
            objlog.set("enable", 1);
            objlog.set("creator", RequestContext.get().getCurrUserId());
            objlog.set("createtime", Calendar.getInstance().getTime());
            SaveServiceHelper.save(new DynamicObject[]{objlog});

            PlanDataToFcDataTranUtil.tranFcDataToPlanDataByTask(version.getString("number"), objlog.getPkValue());
        }

    }

	/**
	* 获取主键列表
	*/
    private List<String> getPks(DynamicObject[] arr) {
        // Returns null rather than an empty list when the array is null or empty; null elements
        // are skipped and keys are turned into strings.
        if (ArrayUtils.isEmpty(arr)) {
            return null;
        }
        List<String> pks = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                pks.add(arr[i].getPkValue().toString());
            }
        }
        return pks;
    }

    /**
    * 获取时间节点所在周的周一日期集合。
    *@param	dateList  时间节点集合。
    *@return  周一的日期集合。
    */
    private Set<Date> getAllMonday(Set<Date> dateList) {
        // DateUtil.getTheWeekStart is called with Calendar.MONDAY for every date, and dates that
        // share a result collapse into one set element.
        Set<Date> mondaySet = new HashSet<>(100);

        for (Date date : dateList){
            Date monday = DateUtil.getTheWeekStart(date, Calendar.MONDAY);

            mondaySet.add(monday);
        }

        return mondaySet;
    }

    /**
    * 根据是否重复执行获取单据状态
    * @param  map 任务参数
    */
    private String getStatus(Map<String,Object> map){
        // params must carry a Boolean under repeat, because a missing value fails when it is
        // unboxed. A repeated task returns the scheme to PLAN; otherwise it becomes CLOSE.
        boolean repeat = (boolean)map.get("repeat");
        if (repeat){
            return ForecastCalUtil.Billstatus.PLAN.getCode();
        }else {
            return ForecastCalUtil.Billstatus.CLOSE.getCode();
        }
    }
}
