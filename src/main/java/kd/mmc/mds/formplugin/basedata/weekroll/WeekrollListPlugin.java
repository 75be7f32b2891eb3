/*
 * Handles operations and the settings-form callback on the list of mds_weekroll bills. After
 * "set", "exec", "rexec" or "stop", afterDoOperation reloads each successfully operated bill from
 * storage and uses its stored execstatus to decide whether to act. Acting means opening the
 * settings form, running the calculation and opening its log tab, or stopping the bill.
 * closedCallBack handles the form closed with action id mds_weekrolltime. It writes the returned
 * JSON into the first selected row's "setval", then either runs the calculation at once or
 * creates, records and enables a scheduled job and plan.
 */
package kd.mmc.mds.formplugin.basedata.weekroll;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.weekroll.WeekrollExecUtil;

/**
 * 周滚动计划列表
 *
 */
public class WeekrollListPlugin extends AbstractListPlugin{
    /** 日志. */
    private static final Log logger = LogFactory.getLog(WeekrollListPlugin.class);
    /**
     * The same plugin serves the mds_weekrolllog list. For that list only, records whose stime is
     * null are hidden; other forms keep the default filters.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        final ListView view = (ListView)getView();
        final String formId = view.getBillFormId();

        if("mds_weekrolllog".equals(formId)) {
            final QFilter timeQ = new QFilter("stime","!=", null);
            e.getQFilters().add(timeQ);
        }

    }

    /**
     * Only getSuccessPkIds is walked, so rows on which the operation failed are never loaded or
     * acted on.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final String operatekey = afterDoOperationEventArgs.getOperateKey();
        if ("set".equals(operatekey)) {

            for(final Object objid : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()) {
                final DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(objid, "mds_weekroll");
                // Only the first successful bill is considered. If its stored execstatus is "E", a
                // wait notice is shown; otherwise its settings form opens and the loop breaks. For
                // example, selecting three rows opens settings for the first one only.
                if ("E".equals(thisBill.getString("execstatus"))) {
                    getView().showTipNotification(ResManager.loadKDString("执行中，请稍后再试。",  "WeekrollListPlugin_0", "mmc-mds-formplugin", new Object[0]));
                    return;
                }else {
                    WeekrollOp.showSetFrom(getView(),this.getClass().getName(),thisBill.getString("setval"));
                    break;
                }
            }

        }else if("exec".equals(operatekey) || "rexec".equals(operatekey)) {
            for(final Object objid : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()) {
                final DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(objid, "mds_weekroll");
                // The first bill whose execstatus is "E" ends the whole loop with a notice. Bills
                // before it have already been executed; bills after it are not touched.
                if ("E".equals(thisBill.getString("execstatus"))) {
                    getView().showTipNotification(ResManager.loadKDString("执行中，请稍后再试。",  "WeekrollListPlugin_0", "mmc-mds-formplugin", new Object[0]));
                    return;
                }

              // 执行计算
               WeekrollExecUtil.exec((Long)objid,"rexec".equals(operatekey));

               // 显示日志
               final BillShowParameter billShowParameter = new BillShowParameter();
               // A log tab is opened with the bill's own primary key, so executing n bills opens n
               // log tabs.
               billShowParameter.setFormId("mds_weekrolllog");
               billShowParameter.setPkId(objid);
               billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
               billShowParameter.setCaption(ResManager.loadKDString("滚动计划日志", "WeekrollListPlugin_1", "mmc-mds-formplugin", new Object[0]));
               getView().showForm(billShowParameter);
            }
        }else if("stop".equals(operatekey)) {
            for(final Object objid : afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()) {

                // Each successful bill is stopped one by one, and the list is refreshed only after
                // all of them so the changed statuses appear.
                WeekrollOp.stop((Long)objid);
            }
            BillList billlistap = this.getView().getControl("billlistap");
            billlistap.refresh();

        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        if ("mds_weekrolltime".equals(e.getActionId())) {
            if (null == e.getReturnData()) {
                return;
            }
            // The return data is treated as JSON text. The same string is stored as-is in "setval"
            // and parsed into setval for the flags read below.
            final String resval = e.getReturnData().toString();
            final JSONObject setval = JSONArray.parseObject(resval);

            final BillList billlistap = this.getView().getControl("billlistap");

            final ListSelectedRowCollection srows = billlistap.getSelectedRows();
            if (srows == null || srows.isEmpty()) {
                return;
            }

            // The settings apply only to the first selected row, even when several rows are
            // selected.
            final Long billid = (Long)(srows.get(0)).getPrimaryKeyValue();

            // 保存配置信息
            try {
                final DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid,"mds_weekroll");
                bill.set("setval", resval);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }catch(Exception ex) {
                // A load or save failure is only logged; the isExec and runningtype handling below
                // still runs with the parsed settings.
                logger.warn(ex);
            }

            // With isExec false, the settings are saved and nothing is run or scheduled.
            if(!setval.getBoolean("isExec")) {
                return;
            }

            // runningtype "0" runs the calculation synchronously with rexec off. Any other value
            // creates a job, then a plan built on that job's id, and stores both ids on the bill
            // before the plan is enabled.
            if ("0".equals(setval.getString("runningtype"))) {
                //  执行计算
                WeekrollExecUtil.exec(billid,false);
            }else {
                // 创建任务，参与任务调度
                final String jobId   = WeekrollExecUtil.createJob(billid,setval);
                final String planId  = WeekrollExecUtil.createPlan(jobId,setval);

                WeekrollOp.updatePlan(billid,planId,jobId);

                // 启用方案
                final ScheduleManager manage = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
                manage.enableSchedule(planId);

                getView().showMessage(ResManager.loadKDString("周滚动任务已分发成功。",  "WeekrollListPlugin_2", "mmc-mds-formplugin", new Object[0]));

            }
        }
    }
}
