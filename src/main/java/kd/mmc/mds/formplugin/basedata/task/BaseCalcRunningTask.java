/*
 * Runs one plan calculation for a bill as a scheduled task. execute loads the bill and its
 * execution scheme, then picks one of two pipelines from a system setting. Both pipelines start
 * the same way. They validate the bill and fill a shared params map with the source keys, target
 * version, destination data record and ratios. Then they collect the source materials, calculate,
 * copy the demand type onto the target version, and push the result to the plan through a sync log
 * record. Every step is logged with a running index, and the shared static material map is
 * refilled at the start of each run.
 */
package kd.mmc.mds.formplugin.basedata.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.impl.KDCloudMdsLogRecorder;
import kd.mmc.mds.common.itf.IMDSExecuteLogRecorder;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.CalcuColumns;
import kd.mmc.mds.common.util.DateUtil;
import kd.mmc.mds.common.util.MDSCacheManager;
import kd.mmc.mds.common.util.MDSUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

/**
 * 计算服务
 *
 */
public class BaseCalcRunningTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BaseCalcRunningTask.class);

    /**
     * Route for every raw SQL query and delete on the forecast and setoff tables; only
     * getMaterialIds reads through DBRoute.base instead.
     */
    private static final DBRoute pur = new DBRoute("pur");

    /**
     * Ids of materials that pass the status and enable filter in getMaterialIds, each stored as
     * both key and value. It is static, so all instances share it, and each calculating or
     * calculatingByAlgoX run replaces it before validation. validSetoff and validateMaterials
     * treat any id missing from it as a material that no longer exists.
     */
    private static Map<String, String> materialMap = new HashMap<>(256);

    /** ############################## ----STEP 1---- ##################################### */

    /**
     * 验证数据并组织参数
     */
    private boolean validateBillData(DynamicObject bill, int type, Map<String, Object> params) {
        /** 目标版本 */
        DynamicObject dvr = (DynamicObject) bill.get("predversion");
        String inType = bill.getString("sourcetype");

        // A missing target version is only tolerated for the split-relation source type, because
        // that path takes its targets from the relation's entries instead. The reason is stored in
        // runninglog_tag.
        if (dvr == null && !inType.equals("mds_splitcorl")) {
            bill.set("runninglog_tag",
                    ResManager.loadKDString("目标版本为空，请确认。", "BaseCalcRunningTask_0", "mmc-mds-formplugin", new Object[]{}));
            return false;
        }

        DynamicObject vrds = bill.getDynamicObject("sourcename");
        DynamicObject[] sIn = null;

        // The setoff source array holds the setoff record in slot 0 and, when present, the setoff
        // version in slot 1. pks keeps these positions, and getMaterialIdList reads slot 0 as
        // fsetid and slot 1 as an optional fsetoffverid, so the order must stay. The report's
        // materials are checked before anything else.
        if (inType.equals("mds_setoffsetting")) {
            // 1.验证物料
            Object setoffid = vrds.getPkValue();
            sIn = new DynamicObject[2];
            sIn[0] = vrds;
            DynamicObject setoffverid = bill.getDynamicObject("setoffverid");
            if (setoffverid != null) {
                sIn[1] = setoffverid;
            }
            boolean validSetoff = validSetoff(bill, setoffid, setoffverid);
            if (!validSetoff) {
                return false;
            }
        } else if ("mds_deliveryqueryset".equals(inType)) {
            // Delivery query sets and resource data configurations use the selected record itself
            // as the only source. No version or material validation is done for these types.
            sIn = new DynamicObject[1];
            sIn[0] = vrds;
        } else if ("mrp_resource_dataconf_rgt".equals(inType)) {
            sIn = new DynamicObject[1];
            sIn[0] = vrds;
        } else if ("mds_splitcorl".equals(inType)) {
            // 拆分版本

            /** 1 验证来源版本的正确性 */
            boolean validSvrds = validSvrds(vrds, bill, inType, type);
            if (!validSvrds) {
                return false;
            }
            /** 2 来源版本数据 */
            Map<Long, BigDecimal> relat = new HashMap<>(128);
            // Fills relat with each entry's source version id and its proportion divided by 100.
            // It also returns the version numbers used to find the source data records.
            List<String> relations = getVrdsByRelations(inType, vrds, relat);
            // createFilter returns null when no source version numbers were found, for example
            // when no relation entry carries a source version. That case is reported and saved on
            // the bill.
            QFilter sourceFilter = createFilter(relations);
            if (sourceFilter == null) {
                bill.set("runninglog_tag",
                        ResManager.loadKDString("拆分目标版本分录数据为空，请检查。", "BaseCalcRunningTask_18", "mmc-mds-formplugin", new Object[]{}));
                SaveServiceHelper.update(bill);
                return false;
            }

            // Only the header fields from createBillHeadSelected are loaded; getRatio needs
            // fcvrnnum from them.
            sIn = BusinessDataServiceHelper.load("mds_data", createBillHeadSelected(), new QFilter[]{sourceFilter});

            if (sIn == null || sIn.length == 0) {
                bill.set("runninglog_tag",
                        ResManager.loadKDString("拆分目标版本数据为空，请检查。", "BaseCalcRunningTask_17", "mmc-mds-formplugin", new Object[]{}));
                SaveServiceHelper.update(bill);
                return false;
            }
            // Ratios are keyed by the version id of each loaded data record. A relation version
            // that has no data record gets no ratio entry.
            Map<Long, BigDecimal> rats = getRatio(inType, sIn, relat);

            params.put("RATS", rats);

        } else {

            /** 1 验证来源版本的正确性 */
            boolean validSvrds = validSvrds(vrds, bill, inType, type);
            if (!validSvrds) {
                return false;
            }
            /** 2 来源版本数据 */
            Map<Long, BigDecimal> relat = new HashMap<>(128);
            // For a single version source, getVrdsByRelations returns just that version's number
            // and leaves relat empty.
            List<String> relations = getVrdsByRelations(inType, vrds, relat);
            QFilter sourceFilter = createFilter(relations);
            if (sourceFilter == null) {
                bill.set("runninglog_tag",
                        ResManager.loadKDString("来源版本分录数据为空，请检查。", "BaseCalcRunningTask_1", "mmc-mds-formplugin", new Object[]{}));
                SaveServiceHelper.update(bill);
                return false;
            }

            sIn = BusinessDataServiceHelper.load("mds_data", createBillHeadSelected(), new QFilter[]{sourceFilter});

            if (sIn == null || sIn.length == 0) {
                bill.set("runninglog_tag",
                        ResManager.loadKDString("来源版本数据为空，请检查。", "BaseCalcRunningTask_2", "mmc-mds-formplugin", new Object[]{}));
                SaveServiceHelper.update(bill);
                return false;
            }
            // getRatio returns null for anything other than the two relation types, so RATS is
            // stored as null for single versions.
            Map<Long, BigDecimal> rats = getRatio(inType, sIn, relat);
            params.put("RATS", rats);

        }
        /** 当为拆分版本时，目标账簿取自数据表 */
        if ("mds_splitcorl".equals(inType)) {
            // Source record keys, later read back as SOURCES by getMaterialIdList.
            Object[] pkArray = pks(sIn);
            // On the split path, the targets are the versions named in the split relation's
            // entries. The calculation therefore writes to every version the relation lists.
            List<DynamicObject> targetVrdsByRplancal = getTargetVrdsByRplancal(bill);
            Set<String> targetNumberSet =
                    targetVrdsByRplancal.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
            /**
             * 查询目标版本数据集合
             */
            DynamicObject destVrds = null;
            Object destVrdsId = null;

            // One query matches all target numbers. The first record returned becomes the
            // destination record and destVrdsId, while DATAPKARRAY joins the source keys with
            // every target record key.
            QFilter targetFilter = new QFilter("fcvrnnum.number", "in", targetNumberSet);
            DynamicObject[] dIn =
                    BusinessDataServiceHelper.load("mds_data", createBillHeadSelected(), new QFilter[]{targetFilter});
            destVrds = dIn[0];
            destVrdsId = dIn[0].getPkValue();

            Object[] dInPKArray = dIn == null ? new Object[0] : pks(dIn);
            Object[] dataPKArray = ArrayUtils.addAll(pkArray, dInPKArray);

            // The quota flag is only read from the bill for the XQJH calculation type; every other
            // type keeps FALSE.
            Boolean isquota = Boolean.FALSE;
            if (CalcuColumns.Caltype.XQJH_CAL.ordinal() == type) {
                isquota = (Boolean) bill.get("isquota");
            }

            // issplit is only put on this path, and calculatingByAlgoX tests whether it is present
            // to choose the split write-back and sync. DVR holds a list here but a single version
            // on the other path, so readers must cast it to match.
            params.put("issplit", Boolean.TRUE);
            params.put("INTYPE", inType);
            params.put("DVR", targetVrdsByRplancal);
            params.put("destVrdsId", destVrdsId);
            params.put("SOURCES", pkArray);
            params.put("ISQUOTA", isquota);
            params.put("DESTVRDS", destVrds);
            params.put("DATAPKARRAY", dataPKArray);
        } else {
            if (null == dvr) {
                return false;
            }

            /** 2 验证目标版本的正确性 */
            boolean validdest = validateStatus(dvr, bill, type, 2);
            // Index 2 marks the version as a target. It runs the lose-date, enable, data-record
            // and material checks but skips the pending-status check that applies only to sources.
            if (!validdest) {
                return false;
            }

            Object[] pkArray = pks(sIn);

            /**
             * 查询目标版本数据集合
             */
            DynamicObject destVrds = null;
            Object destVrdsId = null;

            // The target data record is found by an exact match on the target version number.
            QFilter targetFilter = new QFilter("fcvrnnum.number", "=", dvr.get("number"));
            DynamicObject[] dIn =
                    BusinessDataServiceHelper.load("mds_data", createBillHeadSelected(), new QFilter[]{targetFilter});

            // When the target version has no data record yet, one is created and saved at once, so
            // the calculation always has a destination key.
            if ((dIn == null) || (dIn.length == 0)) {
                destVrds = createDestVrds(bill, dvr);
                destVrdsId = destVrds.getPkValue();
            } else {
                destVrds = dIn[0];
                destVrdsId = dIn[0].getPkValue();
            }

            Object[] dInPKArray = dIn == null ? new Object[0] : pks(dIn);
            Object[] dataPKArray = ArrayUtils.addAll(pkArray, dInPKArray);

            Boolean isquota = Boolean.FALSE;
            if (CalcuColumns.Caltype.XQJH_CAL.ordinal() == type) {
                isquota = (Boolean) bill.get("isquota");
            }

            // Readers of these keys: SOURCES and INTYPE by getMaterialIdList, DVR by stepFour and
            // getDateNodeColumn, destVrdsId by stepOne and getDateNodeColumn, and DESTVRDS by
            // stepOne.
            params.put("INTYPE", inType);
            params.put("DVR", dvr);
            params.put("destVrdsId", destVrdsId);
            params.put("SOURCES", pkArray);
            params.put("ISQUOTA", isquota);
            params.put("DESTVRDS", destVrds);
            params.put("DATAPKARRAY", dataPKArray);
        }


        return true;
    }

    /** ############################## ----核心计算（单据处理）---- ##################################### */
    private boolean calculatingByAlgoX(DynamicObject bill, int type, Object schemeid) {
        // New-mode pipeline. After validation and a material count, the whole calculation is
        // handed to CalculateDataSetHandler, then write-back and sync follow. Exceptions are
        // caught here and turned into a false result rather than thrown to execute.
        log.info("BaseCalcRunningAlgoXTask:start calculating....");
        Map<String, Object> params = new HashMap<>();
        /** 获取执行方案 */
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
        ORM orm = ORM.create();
        // The recorder writes step logs against the scheme record. index numbers the steps in
        // order, so it is raised before every createStepLog call.
        IMDSExecuteLogRecorder recorder = new KDCloudMdsLogRecorder(orm, scheme);
        recorder.initMDSRunLog();

        DynamicObject rplancal = scheme.getDynamicObject("rplancal");
        // Refreshes the shared material map before validation, because the material checks inside
        // validateBillData compare against it.
        materialMap = getMaterialIds();

        long beginTime = System.currentTimeMillis();
        // startdate holds epoch milliseconds. enddate and summin are filled in the finally block,
        // so they are written on every exit.
        scheme.set("startdate", beginTime);

        int index = 0;
        long startTime = System.currentTimeMillis();
        boolean result = true;
        try {
            /** 验证数据及组织参数 */
            result = validateBillData(bill, type, params);
            // When validation fails, one failing step is logged and the method returns. The reason
            // is already in runninglog_tag, put there by the check that failed.
            if (!result) {
                index = index + 1;
                recorder.createStepLog(index, ResManager.loadKDString("验证数据的正确性。", "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[]{}),
                        startTime, bill, result);
                return result;
            }
            log.info("BaseCalcRunningAlgoXTask:validataBillData结束....");

            index = index + 1;
            recorder.createStepLog(index, ResManager.loadKDString("验证数据的正确性。", "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, result);
            // startTime is reset after each step, so every log entry times only its own step.
            startTime = System.currentTimeMillis();

            /** 取源单物料 */
            Object[] pkArray = (Object[]) params.get("SOURCES");
            String inType = (String) params.get("INTYPE");
            int outlookperiod = bill.getInt("outlookperiod");
            // The outlook date is today plus outlookperiod days, so a period of 30 keeps only
            // material rows dated up to 30 days ahead. Here the material set is only counted for
            // the step log.
            Date outlookDate = DateUtil.dateAddDays(new Date(), outlookperiod);
            Set<String> materialList = getMaterialIdList(pkArray, inType, outlookDate);
            index = index + 1;
            recorder.createStepLog(index,
                    String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。", "BaseCalcRunningTask_22", "mmc-mds-formplugin", new Object[]{}),
                            materialList.size()),
                    startTime, bill, result);

            startTime = System.currentTimeMillis();
            log.info("BaseCalcRunningAlgoXTask:计算开始：" + startTime);
            String changeWay = bill.getString("changeway");
            boolean isquota = bill.getBoolean("isquota");
            CalculateDataSetHandler calculate = new CalculateDataSetHandler();
            // The handler gets only the bill key, its entity name, the change way and the quota
            // flag; the params map built during validation is not passed to it.
            calculate.calculate(bill.getPkValue(), "mds_rplancal", changeWay, isquota);
            log.info("BaseCalcRunningAlgoXTask:计算结束：" + System.currentTimeMillis());
            index = index + 1;
            recorder.createStepLog(index,
                    ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "BaseCalcRunningTask_6", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, result);

            log.info("BaseCalcRunningAlgoXTask:更新需求类型和更新单据体数据...");
            startTime = System.currentTimeMillis();
            /** 更新需求类型和更新单据体数据 */
            Boolean issplit = (Boolean) params.get("issplit");
            // The write-back runs under a new transaction handle. The finally block logs the step
            // even when the write-back throws, and that exception then reaches the outer catch.
            try (TXHandle h = TX.requiresNew()) {
                // A missing issplit means validation took the single-version path, so DVR is one
                // version record.
                if (null == issplit) {
                    stepFour(bill, params);
                } else {
                    stepFourBySplit(bill, params);
                }
            } finally {
                index = index + 1;
                recorder.createStepLog(index, ResManager.loadKDString("需求计划状态已变更。", "BaseCalcRunningTask_7", "mmc-mds-formplugin", new Object[]{}),
                        startTime, bill, result);
            }

            startTime = System.currentTimeMillis();
            log.info("BaseCalcRunningAlgoXTask:同步开始：" + startTime);
            /** 同步数据到预测计划 */
            if (null == issplit) {
                syncDataToNewPlan(bill);
            } else {
                // The split sync reloads the relation through the named bill field and syncs each
                // entry's version separately.
                syncDataToNewPlanBySplit(bill, "sourcename");
            }
            log.info("BaseCalcRunningAlgoXTask:同步结束：" + System.currentTimeMillis());

            index = index + 1;
            recorder.createStepLog(index, ResManager.loadKDString("调用接口同步数据到新单据。", "BaseCalcRunningTask_8", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, true);

        } catch (Exception exc) {
            // The exception is logged, the result becomes false, and the message goes into
            // runninglog_tag. A message of 255 characters or more is cut to its first 200, and
            // shorter ones are kept whole. The bill is not saved here.
            log.info("BaseCalcRunningTask:set66611...." + exc.getMessage(), exc);
            if (exc.getMessage() != null && exc.getMessage().length() >= 255) {
                bill.set("runninglog_tag", exc.getMessage().substring(0, 200));
            } else {
                bill.set("runninglog_tag", exc.getMessage());
            }
            result = false;

            index = index + 1;
            recorder.createStepLog(index, ResManager.loadKDString("运行时异常，请检查数据的正确性。", "BaseCalcRunningTask_9", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, result);
        } finally {
            /** 解锁 */
            CalcuColumns.releaseLock("mds_rplancal", "modify", String.valueOf(rplancal.getPkValue()));

            Long endtime = System.currentTimeMillis();
            // Elapsed time is stored in seconds as a float: a start at 1,000 ms and an end at
            // 13,340 ms give 12.34.
            float seconds = (endtime - beginTime) / 1000F;
            scheme.set("enddate", endtime);
            scheme.set("summin", seconds);
            SaveServiceHelper.update(scheme);
        }
        log.info("BaseCalcRunningAlgoXTask:end calculating....");
        return result;
    }


    /**
     * Old-mode pipeline. Between steps it reloads the scheme and stops if its enable value was set
     * to STOP. It collects source materials with no date limit, caches their quota data, runs
     * stepOne batch by batch, checks the date-node count, then writes back and syncs. Unlike
     * calculatingByAlgoX, it rethrows exceptions after logging them, and a stop request returns
     * false without a step log.
     */
    private boolean calculating(DynamicObject bill, int type, Object schemeid) {
        log.info("BaseCalcRunningTask:start calcu....");
        Map<String, Object> params = new HashMap<>();
        /** 获取执行方案 */
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
        ORM orm = ORM.create();
        IMDSExecuteLogRecorder recorder = new KDCloudMdsLogRecorder(orm, scheme);
        recorder.initMDSRunLog();

        DynamicObject rplancal = scheme.getDynamicObject("rplancal");
        materialMap = getMaterialIds();
        // 时间计数
        long beginTime = System.currentTimeMillis();
        scheme.set("startdate", beginTime);

        int index = 0;
        long startTime = System.currentTimeMillis();
        try {
            boolean state = false;
            boolean isValid = validateBillData(bill, type, params);
            if (!isValid) {
                index = index + 1;
                recorder.createStepLog(index, ResManager.loadKDString("验证数据的正确性。", "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[]{}),
                        startTime, bill, false);
                return false;
            }
            log.info("BaseCalcRunningTask:set1....");

            /** 按照type分类进行计算 */
            // 1 取数形成来源单据
            // 2 单据处理（来源单据计算并返回目标单据数据）
            // 3 更新需求单状态
            // 4 返回结果集（整理log等中间数据）

            DynamicObject schemeAfterValidation = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
            // The scheme is loaded again so the check sees the latest enable value; scheme was loaded
            // at the start and would not show a later stop. Returning here still runs the finally
            // block, which unlocks and saves the timing.
            String calcStatusAfterValidation = schemeAfterValidation.getString("enable");
            if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcStatusAfterValidation)) {
                return false;
            }

            index = index + 1;
            recorder.createStepLog(index, ResManager.loadKDString("验证数据的正确性。", "BaseCalcRunningTask_3", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, true);
            startTime = System.currentTimeMillis();

            /** 取源单物料 */
            Object[] pkArray = (Object[]) params.get("SOURCES");
            String inType = (String) params.get("INTYPE");
            // No outlook date is passed here, so materials from every date node are included.
            Set<String> materialList = getMaterialIdList(pkArray, inType);
            // 缓存定额数据
            cacheQuotaData(materialList);

            // Second stop check, made after the quota cache is filled and before the batch
            // calculation starts.
            DynamicObject schemeAfterQuotaCache = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
            String calcStatusAfterQuotaCache = schemeAfterQuotaCache.getString("enable");
            if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcStatusAfterQuotaCache)) {
                return false;
            }

            index = index + 1;
            recorder.createStepLog(index,
                    String.format(ResManager.loadKDString("获取来源单据中物料，物料数量：%s。", "BaseCalcRunningTask_22", "mmc-mds-formplugin", new Object[]{}),
                            materialList.size()),
                    startTime, bill, true);

            startTime = System.currentTimeMillis();
            // stepOne raises its own copy of index, so a failing step it logs does not move this
            // method's counter. Its failure is then logged again here under the next index.
            state = stepOne(bill, type, params, index, recorder, materialList);
            if (!state) {
                index = index + 1;
                recorder.createStepLog(index,
                        ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "BaseCalcRunningTask_6", "mmc-mds-formplugin", new Object[]{}),
                        startTime, bill, false);
                return false;
            }

            /** 增加校验当前分录时间节点的条数 */
            int columnSize = getDateNodeColumn(params);
            // columnSize counts the distinct date nodes in the destination record, merged into
            // week starts for weekly versions. More than 150 raises a business exception, which
            // the catch below logs and rethrows.
            if (columnSize > 150) {
                throw new KDBizException(
                        ResManager.loadKDString("分录时间节点超过150列。", "BaseCalcRunningTask_10", "mmc-mds-formplugin", new Object[]{}));
            }

            DynamicObject schemeAfterCalculation = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
            String calcStatusAfterCalculation = schemeAfterCalculation.getString("enable");
            if (CalcuColumns.CalcStatus.STOP.getCode().equals(calcStatusAfterCalculation)) {
                return false;
            }

            index = index + 1;
            recorder.createStepLog(index,
                    ResManager.loadKDString("将来源单据的计算结果写入目标单据。", "BaseCalcRunningTask_6", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, true);
            startTime = System.currentTimeMillis();
            // As in calculatingByAlgoX, a missing issplit means the single-version path.
            Boolean issplit = (Boolean) params.get("issplit");
            try (TXHandle h = TX.requiresNew()) {
                if (null == issplit) {
                    stepFour(bill, params);
                } else {
                    stepFourBySplit(bill, params);
                }
            } finally {
                index = index + 1;
                recorder.createStepLog(index, ResManager.loadKDString("需求计划状态已变更。", "BaseCalcRunningTask_7", "mmc-mds-formplugin", new Object[]{}),
                        startTime, bill, true);
            }

            startTime = System.currentTimeMillis();
            /** 同步数据到预测计划 **/
            log.info("BaseCalcRunningTask888:同步时间：" + System.currentTimeMillis());
            if (null == issplit) {
                syncDataToNewPlan(bill);
            } else {
                syncDataToNewPlanBySplit(bill, "sourcename");
            }
            index = index + 1;

            recorder.createStepLog(index,
                    ResManager.loadKDString("调用接口同步数据到新单据。", "BaseCalcRunningTask_8", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, true);

        } catch (Exception exc) {
            // Unlike the new-mode catch, the exception object is not passed to the logger, so only
            // its message is logged here.
            log.info("BaseCalcRunningTask:set66611...." + exc.getMessage());
            if (exc.getMessage() != null && exc.getMessage().length() >= 255) {
                bill.set("runninglog_tag", exc.getMessage().substring(0, 200));
            } else {
                bill.set("runninglog_tag", exc.getMessage());
            }

            index = index + 1;

            recorder.createStepLog(index, ResManager.loadKDString("运行时异常，请检查数据的正确性。", "BaseCalcRunningTask_9", "mmc-mds-formplugin", new Object[]{}),
                    startTime, bill, false);
            // Rethrown after the failing step is logged, so execute's catch also records the stack
            // trace on the scheme.
            throw exc;
        } finally {
            /** 解锁 */
            CalcuColumns.releaseLock("mds_rplancal", "modify", String.valueOf(rplancal.getPkValue()));

            Long endtime = System.currentTimeMillis();
            float seconds = (endtime - beginTime) / 1000F;
            scheme.set("enddate", endtime);
            scheme.set("summin", seconds);
            SaveServiceHelper.update(scheme);

        }

        return true;
    }

    /**
     * 源单定位目标版本
     * 
     * @param bill
     * @return
     */
    private List<DynamicObject> getTargetVrdsByRplancal(DynamicObject bill) {
        // Returns an empty list for every source type except the split relation.
        List<DynamicObject> vrList = new ArrayList<>(16);
        String sourcetype = bill.getString("sourcetype");
        if (sourcetype.equals("mds_splitcorl")) {
            // 获取关联关系单中的目标版本
            DynamicObject splitCorl = bill.getDynamicObject("sourcename");

            // The relation is loaded in full to read its entries. Entries without a source version
            // are skipped, and the list keeps entry order, so its first element is the first
            // listed target.
            DynamicObject splitCorlDy =
                    BusinessDataServiceHelper.loadSingle(splitCorl.getPkValue(), "mds_splitcorl");

            DynamicObjectCollection entryentity = splitCorlDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryentity) {
                DynamicObject srcvrnnum = row.getDynamicObject("srcvrnnum");
                if (null != srcvrnnum) {
                    vrList.add(srcvrnnum);
                }
            }
        }
        return vrList;
    }


    /**
     * 计算当前分录时间节点的条数
     * 
     * @param params
     * @return
     */
    private int getDateNodeColumn(Map<String, Object> params) {
        // With no params there is nothing to count, so zero passes the column limit.
        if (params == null) {
            return 0;
        }
        // destVrdsId must be a Long here; a non-Long key would fail this cast.
        Long destVrdsId = (Long) params.get("destVrdsId");
        Set<Date> dateNodeSet = new HashSet<>();

        String querySql = "select fdatenode from t_mds_fcdatadtlent where fid = ? ";
        // Reads the date node of every detail row of the destination record into a set, so
        // duplicates merge. Three rows dated on two distinct days give 2.
        DataSet queryData = DB.queryDataSet("qFcdData", pur, querySql, new Object[]{destVrdsId});
        try {
            Iterator<Row> iteratorMain = queryData.iterator();
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                Date dateNode = row.getDate("fdatenode");
                dateNodeSet.add(dateNode);
            }
        } finally {
            if (queryData != null) {
                queryData.close();
            }
        }
        // DVR is a single version record on the non-split path; on the split path it is a list,
        // and the counted record's own version (DESTVRDS's) is read. When its cytype is "1", each
        // date is replaced by its week start, so a Tuesday and a Thursday of one week count once.
        Object dvrs = params.get("DVR");
        DynamicObject dvr = dvrs instanceof List ? ((DynamicObject) params.get("DESTVRDS")).getDynamicObject("fcvrnnum")
                : (DynamicObject) dvrs;
        if (dvr != null) {
            String cytype = dvr.getString("cytype");
            if ("1".equals(cytype)) {
                // 按周，转换为周一
                dateNodeSet = getAllMonday(dateNodeSet);
            }
        }

        return dateNodeSet.size();
    }

    /** 同步数据到预测计划 */
    private void syncDataToNewPlan(DynamicObject bill) {
        // Syncs the bill's target version. A sync log record is created and saved first, because
        // the transfer utility receives its key together with the version number.
        DynamicObject version = (DynamicObject) bill.get("predversion");

        // The direction "B", status "C" and enable 1 are the fixed values this class writes on
        // every sync log record.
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

    /** 同步数据到预测计划 */
    private void syncDataToNewPlanBySplit(DynamicObject bill, String sourceName) {
        // The split relation is reloaded by id. Each entry with a source version then gets its own
        // log record and its own transfer call for that version, run in entry order; entries
        // without one are skipped, as getTargetVrdsByRplancal skips them.
        DynamicObject sourcename = bill.getDynamicObject(sourceName);
        DynamicObject mds_splitcorl = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourcename.getLong("id")), "mds_splitcorl");
        DynamicObjectCollection entryentity = mds_splitcorl.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryentity) {
            DynamicObject version = row.getDynamicObject("srcvrnnum");
            if (null == version) {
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
     * Copies the bill's demand type onto the target version and saves both. The version is loaded
     * by the key of DVR, so DVR must be a single record, which holds only on the non-split path.
     */
    private void stepFour(DynamicObject bill, Map<String, Object> params) {
        /** 修改来源单的dtype为目标单计算后得到的值 */
        DynamicObject dmdType = (DynamicObject) bill.get("dtype");

        DynamicObject dt =
                BusinessDataServiceHelper
                        .loadSingle(((DynamicObject) params.get("DVR")).getPkValue(), "mds_vrds");
        dt.set("dtype", dmdType);
        SaveServiceHelper.update(dt);
        SaveServiceHelper.update(bill);
    }

    /**
     * Split variant of stepFour. The version keys pass through a set, so a version listed in
     * several relation entries is loaded and updated once. All versions and then the bill are
     * saved.
     */
    private void stepFourBySplit(DynamicObject bill, Map<String, Object> params) {
        /** 修改来源单的dtype为目标单计算后得到的值 */
        DynamicObject dmdType = (DynamicObject) bill.get("dtype");
        List<DynamicObject> dvr = (List<DynamicObject>) params.get("DVR");
        Set<Object> dvrSet = dvr.stream().map(v -> v.getPkValue()).collect(Collectors.toSet());
        DynamicObject[] dt = BusinessDataServiceHelper.load(dvrSet.toArray(),
                EntityMetadataCache.getDataEntityType("mds_vrds"));
        for (DynamicObject dtBill : dt) {
            dtBill.set("dtype", dmdType);
        }

        SaveServiceHelper.update(dt);
        SaveServiceHelper.update(bill);
    }

    /**
     * Header fields for every mds_data load in this class. fcvrnnum is included because getRatio
     * reads each record's version from it.
     */
    private String createBillHeadSelected() {
        StringBuilder sql = new StringBuilder();
        sql.append("fcvrnnum, billno, dmdtype, invaldate, deduct, prededucts, bkdeducts,");
        sql.append("billstatus, enablestatus, modifytime,modifier ");
        return sql.toString();
    }

    /**
     * 目标账簿不存在创建账簿
     * 
     * @param bill
     * @param vrds
     * @return
     */
    private DynamicObject createDestVrds(DynamicObject bill, DynamicObject vrds) {
        // The new record is tied to the target version, and its billno is the version number. Org,
        // creator and modifier are taken from the bill. It is saved immediately so destVrdsId can
        // use its key.
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("mds_data");
        dest.set("fcvrnnum", vrds);
        dest.set("billstatus", "A");
        dest.set("billno", vrds.get("number"));
        dest.set("org", bill.get("org"));
        dest.set("creator", bill.get("creator"));
        dest.set("createtime", new Date());
        dest.set("enablestatus", "A");
        dest.set("modifier", bill.get("modifier"));
        dest.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dest});
        return dest;
    }

    /**
     * Joins one equality filter per version number with or. For example, numbers V1 and V2 match
     * records whose version number is V1 or V2. Returns null for a null or empty list, which
     * callers report as missing source entries.
     */
    private QFilter createFilter(List<String> nos) {
        if (nos == null || nos.isEmpty()) {
            return null;
        }
        QFilter qf = null;
        for (String no : nos) {
            if (qf == null) {
                qf = new QFilter("fcvrnnum.number", "=", no);
            } else {
                qf.or(new QFilter("fcvrnnum.number", "=", no));
            }
        }
        return qf;
    }

    /**
     * 多个错误物料返回
     * 
     * @param bill
     * @param materials
     */
    private String errorLog(DynamicObject bill, Map<String, String> materials, Object pkValue) {
        // Collects at most six ids: the counter is tested after each add, so the loop breaks once
        // the sixth id is added. With ten missing materials, six are looked up.
        StringBuilder errInfo = new StringBuilder(300);
        if (!materials.isEmpty()) {
            int i = 0;
            List<Long> lstmat = new ArrayList<>(64);
            for (Map.Entry<String, String> e : materials.entrySet()) {
                i++;
                lstmat.add(Long.valueOf(e.getKey()));
                if (i > 5) {
                    break;
                }
            }

            QFilter filter =
                    new QFilter("id", "in", lstmat);
            // Only ids still present in bd_material yield a number. The message can therefore list
            // fewer numbers than ids were collected.
            DynamicObjectCollection query = QueryServiceHelper.query("bd_material", "id,number", new QFilter[]{filter});
            int index = 0;
            for (DynamicObject mo : query) {
                index++;
                errInfo.append(mo.getString("number"));
                // Commas go between numbers, never after the last one; the joined text is cut to
                // 240 characters before formatting.
                if (index < query.size()) {
                    errInfo.append(',');
                }
            }
            String msg = "";
            if (errInfo.toString().length() > 240) {
                msg = errInfo.toString().substring(0, 240);
            } else {
                msg = errInfo.toString();
            }
            return String.format(ResManager.loadKDString("物料%s已不存在。", "BaseCalcRunningTask_23", "mmc-mds-formplugin", new Object[]{}),
                    msg);
        }
        // An empty result means no missing materials, and callers treat a blank string as success.
        return "";
    }

    /**
     * Entry point of the scheduled task. It is synchronized, so calls on the same task instance
     * run one at a time. billno, tasktype and schemeid come from params, and tasktype decides
     * which bill entity loadBill reads. A missing scheme id or scheme record ends the run without
     * any log.
     */
    public synchronized void execute(RequestContext context, Map<String, Object> params) {

        /** 获取单据数据包 */
        Object billid = params.get("billno");
        // tasktype must be present, since unboxing a missing value throws before anything runs.
        int type = (int) params.get("tasktype");
        DynamicObject bill = loadBill(billid, type);

        // 需求计划执行方案
        Object schemeid = params.get("schemeid");
        if (schemeid == null) {
            return;
        }
        DynamicObject schemebill = BusinessDataServiceHelper.loadSingle(schemeid, "mds_planexec");
        if (schemebill == null) {
            log.info("BaseCalcRunningTask:schemebill....null");
            return;
        }
        /** 调用计算方法 true 为新的方式进行计算 */
        if ("true".equals(MDSUtils.getMdsSysConfig("planlocalmodel", "true"))) {
            boolean calculating = calculatingByAlgoX(bill, type, schemeid);
            if (calculating) {
                // Both values were already checked above, so this condition always holds here.
                if (schemeid != null && schemebill != null) {
                    // On success the status comes from the repeat flag in params, and the scheme's
                    // enable value becomes FINISH.
                    schemebill.set("status", state(params));
                    schemebill.set("enable", CalcuColumns.CalcStatus.FINISH.getCode());
                    SaveServiceHelper.update(schemebill);
                }

            } else {
                if (schemeid != null && schemebill != null) {
                    // On a false result the scheme goes back to PLAN status, and its enable value
                    // becomes ERROR.
                    schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
                    schemebill.set("enable", CalcuColumns.CalcStatus.ERROR.getCode());
                    SaveServiceHelper.update(schemebill);
                }
            }
        } else {



            // Only the old pipeline needs this try, because calculating rethrows while
            // calculatingByAlgoX catches its own exceptions.
            try {
                boolean calculating = calculating(bill, type, schemeid);
                if (calculating) {
                    if (schemeid != null && schemebill != null) {
                        schemebill.set("status", state(params));
                        schemebill.set("enable", CalcuColumns.CalcStatus.FINISH.getCode());
                        SaveServiceHelper.update(schemebill);
                    }

                } else {
                    if (schemeid != null && schemebill != null) {
                        schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
                        schemebill.set("enable", CalcuColumns.CalcStatus.ERROR.getCode());
                        SaveServiceHelper.update(schemebill);
                    }
                }
            } catch (Exception e) {

                log.info("BaseCalcRunningTask:error....", e);

                // Only the stack frames are collected, one per line with CRLF separators; the
                // exception message is not included. Text of 255 characters or more is cut to its
                // first 200.
                StackTraceElement[] errorSTArray = e.getStackTrace();
                StringBuilder sb = new StringBuilder();

                sb.setLength(0);
                for (StackTraceElement errorST : errorSTArray) {
                    if (errorST != null) {
                        sb.append(errorST).append("\r\n");
                    }
                }

                DynamicObjectCollection clist = schemebill.getDynamicObjectCollection("execlogeentry");
                ORM orm = ORM.create();
                // The entry always gets sequence 1 and step sequence 1. It is added to the
                // scheme's log entries and saved together with the PLAN and ERROR status.
                DynamicObject entryLogInfo = orm.newDynamicObject("mds_planexec.execlogeentry");
                entryLogInfo.set("seq", String.valueOf(1));
                entryLogInfo.set("entrystepseq", String.valueOf(1));
                if (sb.toString().length() >= 255) {
                    entryLogInfo.set("entrydetailmsg", sb.toString().substring(0, 200));
                } else {
                    entryLogInfo.set("entrydetailmsg", sb.toString());
                }
                clist.add(entryLogInfo);

                schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
                schemebill.set("enable", CalcuColumns.CalcStatus.ERROR.getCode());
                SaveServiceHelper.update(schemebill);
            }
        }


    }

    /**
     * Returns null for non-relation types or an empty record array. Otherwise it maps each
     * record's version id to that version's ratio from r. For example, an entry with propt 25 puts
     * 0.25 in r, and its record then maps to 0.25. Records without a version are skipped, and a
     * version missing from r maps to null.
     */
    private Map<Long, BigDecimal> getRatio(String type, DynamicObject[] sin, Map<Long, BigDecimal> r) {
        if (!"mds_corl".equals(type) && !"mds_splitcorl".equals(type)) {
            return null;
        }
        if (sin.length < 1) {
            return null;
        }

        Map<Long, BigDecimal> rats = new HashMap<>(sin.length);
        for (DynamicObject d : sin) {
            DynamicObject dynamicObject = (DynamicObject) d.get("fcvrnnum");
            if (dynamicObject != null) {
                Long srcvrnnumId = (Long) dynamicObject.getPkValue();
                rats.put(srcvrnnumId, r.get(srcvrnnumId));
            }
        }

        return rats;
    }

    /**
     * A single version source yields its own number and leaves relat untouched. Relation types
     * yield the number of every entry that has a source version.
     */
    private List<String> getVrdsByRelations(String stype, DynamicObject svr, Map<Long, BigDecimal> relat) {
        List<String> nos = new ArrayList<>(128);
        // 单账簿直接取编码，关联关系、拆分关联关系取分录中的来源版本
        if (!"mds_corl".equals(stype) && !"mds_splitcorl".equals(stype)) {
            nos.add(svr.getString("number"));
            return nos;
        }
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(svr.getPkValue(), stype);
        DynamicObjectCollection etrs = relation.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : etrs) {
            DynamicObject srcvrnnum = (DynamicObject) entry.get("srcvrnnum");
            if (srcvrnnum != null) {
                String number = srcvrnnum.getString("number");
                nos.add(number);

                // Proportion over 100 at scale 10 with rounding mode 4, which is BigDecimal's
                // half-up mode, so 12.5 becomes 0.1250000000. When two entries share a version,
                // the later ratio replaces the earlier one, but both numbers are added to the
                // list.
                relat.put((Long) srcvrnnum.getPkValue(), entry.getBigDecimal("propt").divide(new BigDecimal("100"), 10, 4));

            }
        }
        return nos;
    }

    private DynamicObject loadBill(Object billid, int type) {
        // The XQJH ordinal loads the demand plan bill; every other task type loads mds_pdcc.
        if (CalcuColumns.Caltype.XQJH_CAL.ordinal() == type) {
            return BusinessDataServiceHelper.loadSingle(billid, "mds_rplancal");
        }
        return BusinessDataServiceHelper.loadSingle(billid, "mds_pdcc");
    }

    /**
     * Returns null when ArrayUtils reports the array empty. Otherwise the result has the same
     * length, with null slots left null. A setoff source without a version therefore gives its id
     * followed by null.
     */
    private Object[] pks(DynamicObject[] arr) {
        if (ArrayUtils.isEmpty(arr)) {
            return null;
        }
        Object[] pks = new Object[arr.length];

        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == null) {
                continue;
            }
            pks[i] = arr[i].getPkValue();
        }
        return pks;
    }

    private String state(Map<String, Object> p) {
        // repeat must be in the task params, because unboxing a missing value throws. true gives
        // "B" and false gives "C".
        boolean repeat = (boolean) p.get("repeat");
        if (repeat) {
            return "B";
        }
        return "C";
    }

    /**
     * Writes the calculation into the destination record. When changeway is "0", all existing
     * detail rows of that record are deleted first. BaseCalcRunTask then runs over the materials
     * in batches, and the bill and destination record are saved and the quota cache is cleared. If
     * a batch throws, the message is put on the bill, a failing step is logged and false is
     * returned, without saving or clearing the cache.
     */
    private boolean stepOne(DynamicObject bill, int type, Map<String, Object> params, int index,
            IMDSExecuteLogRecorder recorder, Set<String> materialList) {
        DynamicObject dest = (DynamicObject) params.get("DESTVRDS");
        String changeWays = bill.getString("changeway");
        if ("0".equals(changeWays)) {

            try {
                Long destVrdsId = (Long) params.get("destVrdsId");
                // The delete runs under its own new transaction handle, separate from the batch
                // work that follows.
                try (TXHandle h = TX.requiresNew()) {
                    log.info("BaseCalcRunningTask888删除分录start--------：" + System.currentTimeMillis());
                    String deletesql = "delete from T_MDS_FCDATADTLENT where fid = " + destVrdsId;
                    DB.execute(pur, deletesql);
                }
            } finally {
                log.info("BaseCalcRunningTask888删除分录end--------：" + System.currentTimeMillis());
            }

        }

        // 分批处理物料
        int batchSize = 100; // 每批处理的物料数量
        // Batches of 100: with 250 materials, calls happen at the 100th and 200th, and the
        // remaining 50 run after the loop. Each batch gets a new list because subList is cleared
        // and reused. call() is invoked directly, so batches run one after another on this thread.
        List<String> subList = new ArrayList<>(batchSize);
        int i = 0;
        try {

            if (materialList != null) {
                for (String materialId : materialList) {
                    subList.add(materialId);
                    i++;
                    if (i % batchSize == 0) {
                        BaseCalcRunTask baseCalcRunTask = new BaseCalcRunTask(new ArrayList<>(subList), params, bill, type);
                        baseCalcRunTask.call();
                        subList.clear(); // 清空子列表以处理下一批物料
                    }
                }
            }

            if (!subList.isEmpty()) { // 处理剩余的物料
                BaseCalcRunTask baseCalcRunTask = new BaseCalcRunTask(new ArrayList<>(subList), params, bill, type);
                baseCalcRunTask.call();
            }
        } catch (Exception e) {
            log.info("BaseCalcRunningTask888:多线程.--------111 error：" + System.currentTimeMillis(), e);
            if (e.getMessage() != null && e.getMessage().length() >= 255) {
                bill.set("runninglog_tag", e.getMessage().substring(0, 200));
            } else {
                bill.set("runninglog_tag", e.getMessage());
            }
            if (null != recorder) {
                index = index + 1;
                recorder.createStepLog(index,
                        ResManager.loadKDString("运行时异常，请检查数据的正确性。", "BaseCalcRunningTask_9", "mmc-mds-formplugin", new Object[]{}),
                        System.currentTimeMillis(), bill, false);
            }
            return false;
        }

        log.info("BaseCalcRunningTask888:多线程结束----时间：" + System.currentTimeMillis());
        // dest is the destination record from params; validateBillData creates it when the target
        // version had none.
        SaveServiceHelper.update(bill);
        dest.set("modifier", bill.get("modifier"));
        dest.set("modifytime", new Date());
        dest.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{dest});
        // 清理缓存数据
        MDSCacheManager.getInst().clearData("basecalcrun_quota");
        return true;
    }

    private Set<String> getMaterialIdList(Object[] pkArray, String inType) {
        return getMaterialIdList(pkArray, inType, null);
    }

    /**
     * Builds a data set of material id and date node rows for the source type, optionally drops
     * rows dated after outlookDate, and returns the distinct material id strings. An empty key
     * array, or a source with no rows, gives an empty set.
     */
    private Set<String> getMaterialIdList(Object[] pkArray, String inType, Date outlookDate) {
        Set<String> materialList = new HashSet<>(128);
        if (pkArray.length == 0) {
            return materialList;
        }
        DataSet materialIdData = null;
        // Setoff sources read report rows for the setoff id with zero setoff quantity and a
        // nonzero forecast quantity. When slot 1 holds a setoff version, only that version's rows
        // are read. These are the same conditions validSetoff checks.
        if ("mds_setoffsetting".equals(inType)) {
            StringBuilder sbs = new StringBuilder();
            sbs.append("select fmaterialid,ffordate as  datenode from t_mds_fnreport where  1=1  ");
            sbs.append(" and fsetid = ").append(pkArray[0]);
            sbs.append(" and fsetoffqty = 0 ");
            sbs.append(" and fforecastqty != 0 ");
            if (pkArray[1] != null) {
                sbs.append(" and fsetoffverid = ").append(pkArray[1]);
            }

            materialIdData = DB.queryDataSet("qurSetOffData", pur, sbs.toString());

        } else if ("mrp_resource_dataconf_rgt".equals(inType)) {
            // The resource data configuration is fetched by its key. Its detail fields are renamed
            // to fmaterialid and datenode so the shared loop below can read them.
            materialIdData = new DataFetcher().getDataSet((Long) pkArray[0]);
            Map<String, String> mdsDataFieldMap = new HashMap<>(4);
            mdsDataFieldMap.put("fmaterialid", "detailentity.materialid");
            mdsDataFieldMap.put("datenode", "detailentity.datenode");
            // Gives text such as "detailentity.materialid as fmaterialid,detailentity.datenode as
            // datenode", in the map's iteration order.
            String selectFields = mdsDataFieldMap.entrySet().stream().map(o2 -> o2.getValue() + " as " + o2.getKey())
                    .collect(Collectors.joining(","));
            // 单据体取出数据，并且时间不为空才需要进行计算
            materialIdData = materialIdData.select(selectFields).filter("datenode is not null");

        } else if ("mds_deliveryqueryset".equals(inType)) {
            // The delivery query set is run for its first key. Its material and delivery date
            // columns are renamed to the same two names.
            DeliveryQueryManger deliveryQueryManger = DeliveryQueryManger.create(pkArray[0]);
            materialIdData = deliveryQueryManger.queryDeliverySet(null);
            Map<String, String> mdsDataRelFn = new HashMap<>(16);
            mdsDataRelFn.put("fmaterialid", "materiel");
            mdsDataRelFn.put("datenode", "deliverydate");
            String selectFields = mdsDataRelFn.entrySet().stream().map(o2 -> o2.getValue() + " as " + o2.getKey())
                    .collect(Collectors.joining(","));
            // 单据体取出数据，并且时间不为空才需要进行计算
            materialIdData = materialIdData.select(selectFields).filter("datenode is not null");
        } else {
            // Data record keys are joined with commas, so keys 11, 22 and 33 become "11,22,33" for
            // the IN list of the detail-row query.
            String sbids = null;
            int index = 0;
            for (Object pkid : pkArray) {
                if (index == pkArray.length) {
                    sbids = sbids + pkid;
                } else {
                    if (index == 0) {
                        sbids = pkid.toString();
                    } else {
                        sbids = sbids + "," + pkid;
                    }
                }
                index++;
            }
            String queryMaterialIdSql =
                    "select fmaterialid,fdatenode as datenode from T_MDS_FCDATADTLENT where fid in (" + sbids + ") ";

            materialIdData = DB.queryDataSet("queryMaterialIdData", pur, queryMaterialIdSql);
        }
        try {
            // The finally block still closes the data set on this early return.
            if (materialIdData == null || materialIdData.isEmpty()) {
                return materialList;
            }
            if (outlookDate != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("outlookDate", outlookDate);
                // Keeps rows whose date node is on or before the outlook date.
                materialIdData = materialIdData.filter("datenode <= outlookDate", params);
            }
            Iterator<Row> materialIdMain = materialIdData.iterator();
            while (materialIdMain.hasNext()) {
                Row row = materialIdMain.next();
                String materialid = row.getString("fmaterialid");
                // A material found on several date nodes is added once.
                materialList.add(materialid);
            }
        } finally {
            if (materialIdData != null) {
                materialIdData.close();
            }
        }
        return materialList;
    }

    /**
     * Checks a version and its data record, in order: the version's lose date, its enable flag,
     * the record's invalid date, its enable status, the pending status for sources, then
     * materials. The first failure stores its message on the bill and returns false.
     */
    private boolean validateStatus(DynamicObject vs, DynamicObject bill, int calcType, int vrdsindex) {
        DynamicObject vrds =
                BusinessDataServiceHelper.loadSingle(vs.getPkValue(), "mds_vrds");

        /** 检测版本 */
        Date losedate = vrds.getDate("losedate");
        // A lose date for which DateUtil.comp against now is false stops the check; a version
        // without a lose date passes this step.
        if (losedate != null && (!DateUtil.comp(losedate, new Date()))) {
            bill.set("runninglog_tag",
                    String.format(ResManager.loadKDString("版本“%s”已失效。", "BaseCalcRunningTask_24", "mmc-mds-formplugin", new Object[]{}),
                            vrds.getString("name")));
            return false;
        }
        String en = vrds.getString("enable");

        // An enable value of "0" rejects the version.
        if ("0".equals(en)) {
            bill.set("runninglog_tag",
                    String.format(ResManager.loadKDString("版本“%s”已被禁用。", "BaseCalcRunningTask_25", "mmc-mds-formplugin", new Object[]{}),
                            vrds.getString("name")));
            return false;
        }

        Object pkValue = vrds.getPkValue();
        QFilter qfilter =
                new QFilter("fcvrnnum", "=", pkValue);
        // Reads one data record for the version. When there is none, the record checks are skipped
        // and validateMaterials finds nothing to report.
        DynamicObject dataIn = QueryServiceHelper.queryOne("mds_data", "id,enablestatus, invaldate,billstatus",
                new QFilter[]{qfilter});

        if (dataIn != null) {
            Date invaldate = dataIn.getDate("invaldate");
            String enablestatus = dataIn.getString("enablestatus");

            if (((invaldate != null) && (!DateUtil.comp(invaldate, new Date())))) {
                // The message names the version and depends on calcType: the XQJH ordinal uses the
                // demand-plan wording, and any other type the forecast wording.
                bill.set("runninglog_tag", calcType == CalcuColumns.Caltype.XQJH_CAL.ordinal()
                        ? String.format(ResManager.loadKDString("需求计划处理“%s”已失效。", "BaseCalcRunningTask_16_1", "mmc-mds-formplugin", new Object[]{}),
                                vrds.getString("name"))
                        : String.format(ResManager.loadKDString("预测计划处理“%s”已失效。", "BaseCalcRunningTask_26", "mmc-mds-formplugin", new Object[]{}),
                                vrds.getString("name")));
                return false;
            }

            // A data record whose enable status is "B" is rejected.
            if (enablestatus != null && ("B".equals(enablestatus))) {
                bill.set("runninglog_tag", calcType == CalcuColumns.Caltype.XQJH_CAL.ordinal()
                        ? String.format(ResManager.loadKDString("需求计划处理“%s”已禁用。", "BaseCalcRunningTask_16_2", "mmc-mds-formplugin", new Object[]{}),
                                vrds.getString("name"))
                        : String.format(ResManager.loadKDString("预测计划处理“%s”已禁用。", "BaseCalcRunningTask_27", "mmc-mds-formplugin", new Object[]{}),
                                vrds.getString("name")));
                return false;
            }

            // Applies only to sources, and only when the bill's billstatuscheckbox is ticked. A
            // data record with billstatus "A" is then rejected.
            if (vrdsindex == 1) {
                Boolean needCheckStatus = bill.getBoolean("billstatuscheckbox");
                String billstatus = dataIn.getString("billstatus");
                if (needCheckStatus && (billstatus != null && ("A".equals(billstatus)))) {
                    bill.set("runninglog_tag", calcType == CalcuColumns.Caltype.XQJH_CAL.ordinal()
                            ? String.format(ResManager.loadKDString("需求计划处理“%s”来源版本为待确认，请检查。", "BaseCalcRunningTask_16_3", "mmc-mds-formplugin", new Object[]{}),
                                    vrds.getString("name"))
                            : String.format(ResManager.loadKDString("预测计划处理“%s”来源版本为待确认，请检查。",
                                    "BaseCalcRunningTask_28", "mmc-mds-formplugin", new Object[]{}), vrds.getString("name")));
                    return false;
                }
            }
        }

        /** 检测物料 */
        String validateMaterials = validateMaterials(dataIn, bill, pkValue);
        if (!"".equals(validateMaterials.trim())) {
            bill.set("runninglog_tag", validateMaterials);
            return false;
        }

        return true;
    }

    /**
     * Collects the material ids in the data record's detail rows that are absent from the static
     * material map, then lets errorLog turn them into a message. A null data record gives an empty
     * map and a blank message.
     */
    private String validateMaterials(DynamicObject dataIn, DynamicObject bill, Object fcvrnnum) {
        /** 校验物料正确性 */
        Map<String, String> maters = new HashMap<>(128);
        if (dataIn != null) {

            // 物料缓存

            String queryMainSql = "select fmaterialid from T_MDS_FCDATADTLENT where fid = " + dataIn.get("id");
            DataSet queryMainData = DB.queryDataSet("queryFcData2", pur, queryMainSql, null);
            try {
                Iterator<Row> iteratorMain = queryMainData.iterator();
                while (iteratorMain.hasNext()) {
                    Row row = iteratorMain.next();

                    String materialId = row.getString("fmaterialid");
                    // Each missing id is stored once, however many rows carry it.
                    if (!materialMap.containsKey(materialId)) {
                        if (!maters.containsKey(materialId)) {
                            maters.put(materialId, materialId);
                        }
                    }
                }
            } finally {
                queryMainData.close();
            }
        }
        return errorLog(bill, maters, fcvrnnum);
    }

    /**
     * A single version gets the source-level check. A relation must have enable "1" and status
     * "C", and then every entry's source version is checked. Every other type, including the split
     * relation, passes without checks here.
     */
    private boolean validSvrds(DynamicObject s, DynamicObject bill, String type, int calcType) {
        // 验证来源（账簿）
        if (type.equals("mds_vrds")) {
            return validateStatus(s, bill, calcType, 1);

        } else if (type.equals("mds_corl")) {
            // 关联关系
            DynamicObject corl = BusinessDataServiceHelper.loadSingle(s.getPkValue(), "mds_corl");
            Object enable = corl.get("enable");
            Object status = corl.get("status");
            if (!"1".equals(enable.toString())) {
                bill.set("runninglog_tag",
                        ResManager.loadKDString("关联关系单据未启用，请检查。", "BaseCalcRunningTask_20", "mmc-mds-formplugin", new Object[]{}));
                return false;
            }
            if (!"C".equals(status.toString())) {
                bill.set("runninglog_tag",
                        ResManager.loadKDString("关联关系单据未审核，请检查。", "BaseCalcRunningTask_21", "mmc-mds-formplugin", new Object[]{}));
                return false;
            }
            DynamicObjectCollection etrs = corl.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : etrs) {
                DynamicObject vrds = (DynamicObject) entry.get("srcvrnnum");
                // Stops at the first failing entry, whose message is the one left on the bill.
                if (!validateStatus(vrds, bill, calcType, 1)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Checks the setoff report's materials against the static material map. It uses the same
     * filter as the setoff branch of getMaterialIdList, so the checked materials are the ones
     * later calculated.
     */
    private boolean validSetoff(DynamicObject bill, Object setoffid, DynamicObject setoffverid) {
        /** 校验物料正确性 */
        Map<String, String> maters = new HashMap<>(128);

        // 物料缓存

        StringBuilder sb = new StringBuilder();
        sb.append("select fmaterialid  from t_mds_fnreport where  1=1  ");
        sb.append(" and fsetid = ");
        sb.append(setoffid);
        sb.append(" and fsetoffqty = 0 ");
        sb.append(" and fforecastqty != 0 ");
        if (setoffverid != null) {
            sb.append(" and fsetoffverid = ");
            sb.append(setoffverid.getPkValue());
        }

        DataSet queryMainData = DB.queryDataSet("querySetoffData", pur, sb.toString());
        try {
            Iterator<Row> iteratorMain = queryMainData.iterator();
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();

                String materialId = row.getString("fmaterialid");
                if (!materialMap.containsKey(materialId)) {
                    if (!maters.containsKey(materialId)) {
                        maters.put(materialId, materialId);
                    }
                }
            }
        } finally {
            queryMainData.close();
        }
        String validateMaterials = errorLog(bill, maters, null);
        if (!"".equals(validateMaterials.trim())) {
            bill.set("runninglog_tag", validateMaterials);
            return false;
        }
        return true;
    }

    /**
     * 获取物料ID集合
     * 
     * @return
     */
    private Map<String, String> getMaterialIds() {
        // Loads material ids with status "C" and enable "1". This local map is returned, and the
        // runs assign it to the static field.
        Map<String, String> materialMap = new HashMap<>(128);
        String sqlk = "select fid from T_BD_Material where fstatus='C' and fenable='1' ";

        DataSet queryDataSet = DB.queryDataSet("queryAllmaterail", DBRoute.base, sqlk);
        try {
            Iterator<Row> iteratorMain = queryDataSet.iterator();
            while (iteratorMain.hasNext()) {
                Row row = iteratorMain.next();
                String pkid = row.getString("fid");
                materialMap.put(pkid, pkid);
            }
        } finally {
            queryDataSet.close();
        }
        return materialMap;
    }

    /**
     * 缓存定额数据信息
     * 
     * @param materialSet 物料集合
     */
    private void cacheQuotaData(Set<String> materialSet) {
        // Builds per-material quota lists from two sources and caches them as JSON array text
        // under basecalcrun_quota, keyed by material id string. First, product-summary quotas are
        // grouped by the offering stored in their material field and copied to every material in
        // the run whose offeringcode matches. Then material quotas are appended. stepOne clears
        // the cache at the end of a successful run.
        log.info("BaseCalcRunningTask222:redis-start.........");
        // 查询定额数据
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("quotatype", "=", "bd_productsummary"));
        DataSet quotas = QueryServiceHelper.queryDataSet("basecalcrun_quotadata", "mds_quotadata",
                createQuotaDataSelected(), new QFilter[]{filter}, "entryentity.quotamod");
        List<Long> offingidList = new ArrayList<>();
        Map<Long, JSONArray> offingMap = new HashMap<>();
        Map<Long, JSONArray> materialjsonMap = new HashMap<>();

        try {
            Iterator<Row> iterator = quotas.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long offingid = row.getLong("material.id");
                // Effect and lose dates are stored as epoch milliseconds in each JSON entry.
                Long effectdate = row.getDate("effectdate").getTime();
                Long losedate = row.getDate("losedate").getTime();
                BigDecimal quotamod = row.getBigDecimal("entryentity.quotamod");
                if (quotamod != null) {
                    // The quota percentage becomes a fraction to 12 significant digits, so 40
                    // becomes 0.4 and 33.3 becomes 0.333.
                    quotamod = quotamod.divide(BigDecimal.valueOf(100), new MathContext(12));
                }
                Long allocateorg = row.getLong("entryentity.allocateorg");
                JSONObject obj = new JSONObject();
                obj.put("QUOTATYPE", "bd_productsummary");
                obj.put("EFFECTDATE", effectdate);
                obj.put("LOSEDATE", losedate);
                obj.put("QUOTAMOD", quotamod);
                obj.put("ALLOCATEORG", allocateorg);
                if (offingMap.containsKey(offingid)) {
                    offingMap.get(offingid).add(obj);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(obj);
                    offingMap.put(offingid, array);
                }
                // Offering ids can repeat here; the list only feeds the IN filter of the next
                // query.
                offingidList.add(offingid);
            }
        } finally {
            quotas.close();
        }

        // 查询物料信息
        filter = new QFilter("offeringcode", "in", offingidList);
        filter.and(new QFilter("status", "=", "C"));
        DataSet offings = QueryServiceHelper.queryDataSet("basecalcrun_offings", "bd_material", "id,offeringcode",
                new QFilter[]{filter}, "");
        try {
            Iterator<Row> offiterator = offings.iterator();
            while (offiterator.hasNext()) {
                Row row = offiterator.next();
                Long materialid = row.getLong("id");
                Long offeringcode = row.getLong("offeringcode");
                // Only materials of the current run receive product-summary entries.
                if (materialSet.contains(materialid.toString())) {
                    JSONArray jsonArray = offingMap.get(offeringcode);
                    // Each material receives a clone of the offering's array rather than the array
                    // itself, and material-level entries are appended to it below.
                    JSONArray clone = (JSONArray) jsonArray.clone();
                    materialjsonMap.put(materialid, clone);
                }
            }
        } finally {
            offings.close();
        }

        // 查询物料定额数据
        filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("quotatype", "=", "bd_material"));
        DataSet materials = QueryServiceHelper.queryDataSet("basecalcrun_material", "mds_quotadata",
                createQuotaDataSelected(), new QFilter[]{filter}, "entryentity.quotamod");
        try {
            Iterator<Row> materrialiter = materials.iterator();
            while (materrialiter.hasNext()) {
                Row row = materrialiter.next();
                Long materialid = row.getLong("material.id");
                Long effectdate = row.getDate("effectdate").getTime();
                Long losedate = row.getDate("losedate").getTime();
                BigDecimal quotamod = row.getBigDecimal("entryentity.quotamod");
                if (quotamod != null) {
                    quotamod = quotamod.divide(BigDecimal.valueOf(100), new MathContext(12));
                }
                Long allocateorg = row.getLong("entryentity.allocateorg");
                JSONObject obj = new JSONObject();
                obj.put("QUOTATYPE", "bd_material");
                obj.put("EFFECTDATE", effectdate);
                obj.put("LOSEDATE", losedate);
                obj.put("QUOTAMOD", quotamod);
                obj.put("ALLOCATEORG", allocateorg);

                // Material-level entries go after any product-summary entries already in the
                // material's array.
                if (materialjsonMap.containsKey(materialid)) {
                    materialjsonMap.get(materialid).add(obj);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(obj);
                    materialjsonMap.put(materialid, array);
                }
            }
        } finally {
            materials.close();
        }

        // 存放缓存
        Iterator<Map.Entry<Long, JSONArray>> materialiter = materialjsonMap.entrySet().iterator();
        Map<String, String> marp = new HashMap<>(128);
        while (materialiter.hasNext()) {
            Map.Entry<Long, JSONArray> entry = materialiter.next();
            String key = entry.getKey().toString();
            JSONArray value = entry.getValue();
            // The material quota query is not limited to the run's materials, so the set is
            // checked again here before caching.
            if (materialSet.contains(key)) {
                marp.put(key, JSONArray.toJSONString(value));
                // The buffer is written once it holds more than 100 entries, and the rest is
                // written after the loop. With 250 materials, the puts hold 101, 101 and 48
                // entries.
                if (marp.size() > 100) {
                    MDSCacheManager.getInst().putData("basecalcrun_quota", marp);
                    marp.clear();
                }
            }
        }
        if (marp.size() > 0) {
            MDSCacheManager.getInst().putData("basecalcrun_quota", marp);
            marp.clear();
        }

    }

    /**
     * 查询定额数据起始字段
     * 
     * @return 拼接后的查询字段
     */
    private String createQuotaDataSelected() {
        // Row fields read by cacheQuotaData. The quota rate and allocation org come from the entry
        // level, so each row is one quota entry.
        StringBuilder sql = new StringBuilder();
        sql.append("quotatype,material.id,effectdate,losedate,entryentity.quotamod,entryentity.allocateorg");
        return sql.toString();
    }

    /**
     * 提取周一日期
     * 
     * @param dateList 所有日期集合
     * @return 周一日期集合
     */
    private Set<Date> getAllMonday(Set<Date> dateList) {
        // Each date is mapped through getTheWeekStart, so dates within the same week merge into
        // one element of the result.
        Set<Date> mondaySet = new HashSet<>(100);
        for (Date date : dateList) {
            Date monday = DateUtil.getTheWeekStart(date, Calendar.MONDAY);
            mondaySet.add(monday);
        }
        return mondaySet;
    }

}
