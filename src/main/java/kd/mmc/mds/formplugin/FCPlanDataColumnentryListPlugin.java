/*
 * List plugin shared by the plan-data lists (mds_forecastplandata, mds_dpsplandata and
 * mds_mdsplandata), told apart by the list's bill form id. It narrows rows by version type and
 * drives the toolbar actions. A toolbar click first passes through beforeItemClick, which vets a
 * 'modify' selection, and then reaches itemClick, which reopens audited rows or moves versions
 * into history data. Successful operations in afterDoOperation open modal dialogs, and their
 * results come back through closedCallBack keyed by action id: 'fastphotoset' runs or schedules a
 * snapshot through runfp, and 'weekroll' dispatches a rolling-plan calculation. afterBindData
 * shows the history-init button only on the forecast list, and only when the user holds the
 * permission item.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.plandata.MDSHistoryDataHelper;
import kd.mmc.mds.common.util.FastPhotoUtils;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.common.weekroll.WeekrollExecUtil;

/**
 * <p>
 * 各类预测计划数据列表插件，例如需求预测计划数据，计划板内容等。
 * </p>
 */
public class FCPlanDataColumnentryListPlugin extends AbstractListPlugin {

    //RTIMD 即时重算
    public static final String RTIMD = "0";
    
    /**
     * These are public constants, but this class itself reads only CO_RUNNINGTYPE, as a key into
     * the map returned by the snapshot-setting dialog.
     */
    public static final String CO_CYCLETYPED = "cycletyped";    
    public static final String CO_DAYSOFMON = "daysofmon";
    public static final String CO_DAYSOFWEEK = "daysofweek";

    //快照日志按钮
    private static final String OP_FAST_PHOTO_LOG = "fastphotolog";

    public static final String CO_BASENUMBER = "number";
    
    public static final String CO_REQTYPE = "reqtype";
    public static final String CO_JOBID = "jobid";
    public static final String CO_PLANID = "planid";

    /**
     * runfp compares the value under this key with RTIMD; RTDELAY, any other value and a missing
     * value all take the scheduled-job path.
     */
    public static final String CO_RUNNINGTYPE = "runningtype";
    public static final String RTDELAY = "1";

    public static final String CO_FASTPHOTOTYPE = "fastphototype";
    public static final String CO_REPEAT = "repeat";
    public static final String CO_REPEATTYPE = "repeattype";
    public static final String RWEEK = "0";
    public static final String RMONTH = "1";

    public static final String CO_NUMBER = "billno";
    public static final String CO_LOSEDATE = "losedate";
    public static final String CO_PREDTIME = "predtime";
    
    
    public static final String FASTPHOTOSET_TASK = "kd.mmc.mds.formplugin.basedata.task.FastPhotoSetTask";

    /**
     * Operation codes carried under 'op' in the dialog's return map; closedCallBack acts only on
     * RUNNING (1), so SAVE (0) returns without doing any work.
     */
    public static final int SAVE = 0;
    public static final int RUNNING = 1;
    
    
    /**
     * Adds a condition on fcvrnnum.vertype chosen by the plan-data form this list shows: forecast
     * 0, MDS 1, DPS 2; for example, the mds_dpsplandata list only shows rows whose version type is
     * 2.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        String formid = ((ListView)this.getView()).getBillFormId();
        this.getModel().getDataEntity();

        // super runs first so the inherited filters are already in the list before the
        // version-type condition is appended.
        super.setFilter(e);

        List<QFilter> filters = e.getQFilters();
        QFilter filter = null;

        if("mds_forecastplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype", "=", "0");
        }else if("mds_dpsplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype", "=", "2");
        }else if("mds_mdsplandata".equals(formid)) {
            filter = new QFilter("fcvrnnum.vertype", "=", "1");
        }

        filters.add(filter);
    }

    /**
     * Handles two buttons once beforeItemClick has let the click through: 'modify' reopens an
     * audited plan-data row, and 'hisdatainit' copies each selected row's version into history
     * data.
     */
    @Override
	public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        if(evt == null)
            return;

        String itemKey = evt.getItemKey();

        if(StringUtils.isEmpty(itemKey))
            return;

        if(StringUtils.equals("modify",itemKey)) {

            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // get(0) relies on beforeItemClick having cancelled the click unless exactly one row
            // is selected.
            ListSelectedRow row = selectedRows.get(0);

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "mds_plandata");
            String billstatus = dynamicObject.getString("billstatus");

            // Only status C is turned back to A; the row is then saved and the list refreshed so
            // the new status shows. Other statuses keep their value but still reach the status
            // transfer below.
            if(StringUtils.equals(billstatus, "C")) {

                dynamicObject.set("billstatus", "A");
                SaveServiceHelper.update(new DynamicObject[] {dynamicObject});
                ((ListView)this.getView()).refresh();

            }

            // Runs on every modify click of a row with a version, handing the number of the row's
            // version definition to PlanDataToFcDataTranUtil whether or not the status changed.
            if(dynamicObject.getDynamicObject("fcvrnnum") != null)
                PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(dynamicObject.getDynamicObject("fcvrnnum").getString("number"));
        }
        else if(StringUtils.equals("hisdatainit",itemKey)) {

            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            List<String> failList = new LinkedList<String>();//用于展示初始化结果

            // 已考虑过 当前界面中一行都不选择的情况
            if(selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            
            // Each selected row is resolved to its version. Rows with no plan data or no version
            // are skipped silently, and versions whose move fails are gathered by number for a
            // single error message.
            for(ListSelectedRow row : selectedRows) {
                // 获取当前选择行的计划版本id
                Object id = row.getPrimaryKeyValue();
                DynamicObject fcvrnnum = getFcvrnnumByPlandataId(id);
                if(fcvrnnum != null) {
                    boolean isSuccess = MDSHistoryDataHelper.movePlanData2HisData(fcvrnnum.getPkValue(), false);
                    if(!isSuccess) {
                        failList.add(fcvrnnum.getString("number"));
                    }
                }
            }
            // Success is reported only when no version failed; otherwise the message lists the
            // failed numbers in List.toString form, e.g. [V001, V002].
            if(failList.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化历史数据成功。", "FCPlanDataColumnentryListPlugin_0", "mmc-mds-formplugin"));
            }
            else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("版本编码%s的初始历史化数据存在失败，请重试。", "FCPlanDataColumnentryListPlugin_8", "mmc-mds-formplugin"), failList.toString()));
            }
        }
    }
    
    /**
     * Loads the mds_plandata record by primary key and returns its fcvrnnum reference, or null
     * when no record is loaded.
     */
    private DynamicObject getFcvrnnumByPlandataId(Object id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "mds_plandata");
        if(dynamicObject != null) {
            return dynamicObject.getDynamicObject("fcvrnnum");
        }
        else {
            return null;
        }
    }

    /**
     * Receives the results of the two dialogs opened in afterDoOperation, told apart by the action
     * id given to each CloseCallBack.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closed) {

        String actionid = closed.getActionId();
        
        if("fastphotoset".equals(actionid)) {
            
            Map<String,Object> csettings = (Map)closed.getReturnData();
            
            // When the dialog returns no map, or a map without 'op', nothing runs.
            if(csettings == null || csettings.get("op") == null)
                return;

            // The 'op' value must be an Integer, since it is cast before being unboxed into the
            // switch.
            Integer action = (Integer)csettings.get("op");

            switch(action) {
                case FCPlanDataColumnentryListPlugin.RUNNING:
                    runfp(csettings, this.getView());
                    break;
                default:
            }
        } else if ("weekroll".equals(actionid)) {
            // 滚动计划方案选择的回调
            Object returnData = closed.getReturnData();
            // Only a ListSelectedRowCollection is acted on, and anything else, including null, is
            // ignored. Only the first row is used because the picker is opened single-select.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                if (!rows.isEmpty()) {
                    // The primary key is cast to Long, so the chosen mds_weekroll id must be a
                    // Long.
                    Long weekrollId = (Long) rows.get(0).getPrimaryKeyValue();
                    WeekrollExecUtil.exec(weekrollId, false);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("滚动计算任务已成功分发，请去滚动计划日志查看相关结果。",
                                    "FCPlanDataColumnentryPlugin_6", "mmc-mds-formplugin"));
                }
            }

        }
    }
    
    /**
     * RTIMD (0) runs the snapshot at once. Any other running type creates a job, builds a schedule
     * plan from that job id and the same settings, and enables the schedule through the
     * ScheduleManager service; the job must exist first because the plan is built from its id.
     */
    private String runfp(Map<String, Object> csetting, final IFormView fv) {

        String rt = (String)csetting.get(CO_RUNNINGTYPE);

        if(RTIMD.equals(rt)) {
            FastPhotoUtils.runFastPhotoImediatly(csetting);

        }else
        {
            String jobId = FastPhotoUtils.createJob(csetting);
            String scheduleId = FastPhotoUtils.createPlan(jobId, csetting);
            ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.enableSchedule(scheduleId);
        }

        // The notification reports dispatch only, not completion, and a null view skips it.
        if(fv != null)
            fv.showSuccessNotification(ResManager.loadKDString("快照任务已成功分发。", "FCPlanDataColumnentryListPlugin_3", "mmc-mds-formplugin"));

        return null;
    }
    /**
     * Reacts only to successful operations: fastphotoset opens the snapshot-setting dialog,
     * weekroll picks and runs a rolling-plan scheme, and fastphotolog opens the snapshot log.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        
        if((args.getOperationResult()!=null)&&(args.getOperationResult().isSuccess())) {
            
            FormOperate operate = (FormOperate)args.getSource();
            if(StringUtils.equals("fastphotoset", operate.getOperateKey())) {

                                FormShowParameter form = new FormShowParameter();
                                form.setFormId("mds_fastphotoset");
                                form.getOpenStyle().setShowType(ShowType.Modal);
                form.setCloseCallBack(new CloseCallBack(this, "fastphotoset"));
                
                ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
                // The dialog receives this list's bill form id under the custom parameter
                // entityNumber, e.g. mds_forecastplandata.
                form.setCustomParam("entityNumber", lsp.getBillFormId());
                
                this.getView().showForm(form);

            } else if (StringUtils.equals("weekroll", operate.getOperateKey())) {// 滚动计划

                // Only the first selected row decides the version, and a missing list control
                // counts as no selection.
                BillList billListAp = this.getView().getControl("billlistap");
                ListSelectedRowCollection rows = billListAp == null ? null : billListAp.getSelectedRows();
                if (rows == null || rows.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择一行计划数据。", "FCPlanDataColumnentryListPlugin_9", "mmc-mds-formplugin"));
                    return;
                }
                Object firstPk = rows.get(0).getPrimaryKeyValue();
                DynamicObject planData = BusinessDataServiceHelper.loadSingle(firstPk,
                        "mds_plandata");
                DynamicObject fcvrnnum = planData == null ? null : planData.getDynamicObject("fcvrnnum");
                if (fcvrnnum == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("版本号为空，请先选择版本定义。",
                            "FCPlanDataColumnentryPlugin_7", "mmc-mds-formplugin"));
                    return;
                }
                // Audited (status C) and enabled (enable 1) schemes are matched on entryentityg.verid
                // equal to this version id; the picker below reapplies the same conditions.
                Long fcvrnnumId = fcvrnnum.getLong("id");
                // 根据版本定义筛选滚动计划方案
                DynamicObjectCollection weekrollColl = QueryServiceHelper.query("mds_weekroll", "id,number,name",
                        new QFilter[] { new QFilter("entryentityg.verid", "=", fcvrnnumId), new QFilter("status", "=", "C"),
                                new QFilter("enable", "=", "1") });

                if (weekrollColl == null || weekrollColl.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该版本下没有审核且可用的滚动计划方案，请先配置并审核滚动计划方案。", "FCPlanDataColumnentryPlugin_8", "mmc-mds-formplugin"));
                    return;
                }
                // With exactly one matching scheme it runs directly without a picker. With two or
                // more it opens a single-select lookup of mds_weekroll, and the choice comes back
                // through closedCallBack under 'weekroll'.
                if (weekrollColl.size() == 1) {
                    Long weekrollId = weekrollColl.get(0).getLong("id");
                    WeekrollExecUtil.exec(weekrollId, false);

                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("滚动计算任务已成功分发，请去滚动计划日志查看相关结果。",
                            "FCPlanDataColumnentryPlugin_6", "mmc-mds-formplugin"));
                    return;
                }

                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setFormId("bos_listf7");
                listShowParameter.setBillFormId("mds_weekroll");
                listShowParameter
                        .setCaption(ResManager.loadKDString("滚动计划方案选择", "FCPlanDataColumnentryListPlugin_10", "mmc-mds-formplugin"));
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The modal picker gets a fixed inline size of 960 by 580.
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("580");
                inlineStyleCss.setWidth("960");
                listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                listShowParameter.setLookUp(true);

                // 设置过滤条件，限制后端过滤
                QFilter combinedFilter = new QFilter("entryentityg.verid", "=", fcvrnnumId).and(new QFilter("status", "=", "C"))
                        .and(new QFilter("enable", "=", "1"));
                listShowParameter.setMultiSelect(false);
                listShowParameter.setShowTitle(false);// 是否显示标题
                listShowParameter.getListFilterParameter().setFilter(combinedFilter);

                // The callback names this plugin's class and the action id 'weekroll', which
                // closedCallBack matches.
                listShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "weekroll"));
                // 打开另外一个页面
                this.getView().showForm(listShowParameter);
            }
        }
        // The snapshot log has its own success check, separate from the block above.
        if (StringUtils.equals(OP_FAST_PHOTO_LOG, args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                // 显示快照日志信息
                this.showFastPhotoLog();
            }
        }
    }

    /**
     * Guards 'modify' so itemClick only sees exactly one row that is neither disabled nor
     * submitted; an already cancelled event is left untouched.
     */
    @Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
        
        super.beforeItemClick(evt);

        if(evt == null)
            return;

        String itemKey = evt.getItemKey();
        
        if(StringUtils.isEmpty(itemKey))
            return;
        
        if(evt.isCancel())
            return;
        
        if(StringUtils.equals("modify",itemKey)) {

            BillList list = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // More than one selected row is refused here; zero rows is handled separately below
            // with its own message.
            if(selectedRows == null  || selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行进行修改操作。", "FCPlanDataColumnentryListPlugin_4", "mmc-mds-formplugin"));
                evt.setCancel(true);
                return;
            }
            if(selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要修改的数据。", "FCPlanDataColumnentryListPlugin_5", "mmc-mds-formplugin"));
                evt.setCancel(true);
            }
            else if(selectedRows == null  || selectedRows.size() == 1) {
                ListSelectedRow row = selectedRows.get(0);

                // Both checks run, so a row that is disabled (enablestatus B) and submitted
                // (billstatus B) shows two tips and is cancelled either way.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "mds_plandata");
                String enablestatus = dynamicObject.getString("enablestatus");
                if(StringUtils.equals(enablestatus, "B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("禁用状态下无法进行修改操作。", "FCPlanDataColumnentryListPlugin_6", "mmc-mds-formplugin"));
                    evt.setCancel(true);
                }

                String billstatus = dynamicObject.getString("billstatus");
                if(StringUtils.equals(billstatus, "B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("已提交不能进行修改操作。", "FCPlanDataColumnentryListPlugin_7", "mmc-mds-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }
    
    /**
     * Only the mds_forecastplandata list gates the history-init button by the permission item; on
     * other lists its visibility is left as configured.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
        if("mds_forecastplandata".equals(lsp.getBillFormId())) {
            setVisible(lsp, "hisdatainit", "0K6+MBJG6TZL");
        }
    }

    /**
     * 根据指定权限控制是否显示菜单
     * @param lsp   表单显示参数
     * @param button    菜单
     * @param itemPermission    权限项
     */
    private void setVisible(ListShowParameter lsp, String button, String itemPermission) {
        // 获取当前登录人和公司id
        int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", RequestContext.get().getOrgId(), lsp.getAppId(), lsp.getBillFormId(), itemPermission);
        // Permission is checked for the current user on the DIM_ORG dimension of the current org,
        // this app and this form; a result of 0 hides the button, and any other value shows it.
        if(checkPermission == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{button});
        }
        else {
            this.getView().setVisible(Boolean.TRUE, new String[]{button});
        }
    }
    /**
     * 显示快照日志
     */
    private void showFastPhotoLog() {
        // Opens mds_fastphotolog as a list in a new main-window tab, with no filter set.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_fastphotolog");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
