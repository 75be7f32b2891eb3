/*
 * Drives the setoff log form. The setoff operation resets and saves the log, starts the progress
 * bar and starts the run through FNSetoffExecUtil. Each progress tick reloads the saved log to
 * refresh its entries, progress and status fields. stopwork sets the status to C and stops the
 * task; the next tick sees C and stops the bar. Refreshes end with setDataChanged(false) so the
 * values written here do not mark the form as modified.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.setoff.FNSetoffExecUtil;
import kd.mmc.mds.common.setoff.SetOffCommonUtil;

/**
 * 记录单插件-冲减计算插件
 */
public class SetoffLogPlugin extends AbstractFormPlugin implements ProgresssListener {


    private static final Log logger = LogFactory.getLog(SetoffLogPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control may be absent, hence the null check; without this listener onProgress is
        // never called.
        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl("progressbarap");
        // The bar starts whenever data is bound, so polling also runs when an existing log is
        // opened.
        progressBar.start();
        progressBar.setPercent(0);
    }

    /**
     * 重新加载日志分录并返回当前计算进度，未保存的单据返回0
     */
    private int reloadLogEntryAndProgress() {
        // An id that cannot be read as a Long is logged and left at 0, which the next check treats
        // as unsaved.
        Long id = 0L;
        try {
            id = (Long) getModel().getValue("id");
        } catch (Exception exception) {
            logger.warn(exception);
        }
        Long zero = 0L;
        if (zero.compareTo(id) == 0) {
            return 0;
        }

        // The log is reloaded from storage rather than read from the form, because the run updates
        // the stored log; its entries replace the form's entry cache.
        DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(id, "mds_setofflog");

        getModel().updateEntryCache(thisBill.getDynamicObjectCollection("logentry"));
        getView().updateView("logentry");

        // calculatepro is truncated to int, so a stored 57.9 gives 57.
        return thisBill.getBigDecimal("calculatepro").intValue();
    }

    @Override
    public void onProgress(ProgressEvent event) {

        int percent = reloadLogEntryAndProgress();
        // Values above 100 are clamped so neither the bar nor the form field exceeds 100.
        if (percent > 100) {
            percent = 100;
        }

        event.setProgress(percent);
        // 判断任务状态是否为暂停中,暂停则停止进度条
        String execStat = getModel().getValue("execstat").toString();
        // With status C the bar stops and the rest of the tick, including the calculatepro write,
        // is skipped.
        if ("C".equals(execStat)) {
            ProgressBar progressBar = this.getControl("progressbarap");
            event.setProgress(percent);
            progressBar.stop();
            return;
        }
        // 更新进度
        getModel().setValue("calculatepro", percent);
        getView().updateView("calculatepro");

        // At 100 the bar stops and the final start date, end date and summin are copied from the
        // stored log; status B becomes A and any other status is kept. Below 100 the status is set
        // to B.
        if (percent == 100) {

            ProgressBar progressBar = this.getControl("progressbarap");
            progressBar.stop();
            Long id = 0L;
            try {
                id = (Long) getModel().getValue("id");
            } catch (Exception exception) {
                logger.warn(exception);
            }

            // 未保存的单据不处理
            Long zero = 0L;
            if (zero.compareTo(id) == 0) {
                return;
            }

            DynamicObject thisBill = BusinessDataServiceHelper.loadSingle(id, "mds_setofflog");

            getModel().setValue("startdate", thisBill.getDate("startdate"));
            getModel().setValue("enddate", thisBill.getDate("enddate"));
            getModel().setValue("summin", thisBill.getBigDecimal("summin"));
            if ("B".equals(execStat)) {
                getModel().setValue("execstat", "A");
            }
        } else {
            getModel().setValue("execstat", "B");
        }

        getView().updateView("startdate");
        getView().updateView("enddate");
        getView().updateView("summin");
        getView().updateView("execstat");

        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        super.afterDoOperation(ae);

        if ("setoff".equals(ae.getOperateKey())) {

            DynamicObject bill = this.getModel().getDataEntity();
            Long billid = (Long) bill.getPkValue();
            // A primary key of 0 means an unsaved bill, which is not run.
            if (!billid.equals(0L)) {

                // 任务初始化
                this.getView().setEnable(Boolean.TRUE, new String[] {"btnsetoff"});

                ProgressBar progressBar = this.getControl("progressbarap");
                progressBar.start();
                progressBar.setPercent(0);

                DynamicObject setofflog = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
                        "mds_setofflog");
                // Entries and header values are reset both on the form and on the stored log, and
                // the log is saved before exec so polling starts from 0 with status B.
                setofflog.getDynamicObjectCollection("logentry").clear();
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
                getModel().setValue("summin", 0);
                getModel().setValue("calculatepro", 0);
                getModel().setValue("execstat", "B");

                setofflog.set("startdate", null);
                setofflog.set("enddate", null);
                setofflog.set("summin", 0);
                setofflog.set("calculatepro", 0);
                setofflog.set("execstat", "B");
                SaveServiceHelper.save(new DynamicObject[] {setofflog});

                FNSetoffExecUtil.exec(setofflog);
            }

        } else if ("stopwork".equals(ae.getOperateKey())) {
            // Only the first successful primary key is stopped; an empty list leaves the status
            // unchanged.
            List<Object> successPkIds = ae.getOperationResult().getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                getModel().setValue("execstat", "C");
                SetOffCommonUtil.stoptask((Long) successPkIds.get(0));
            }
        }

        getModel().setDataChanged(false);
    }
}
