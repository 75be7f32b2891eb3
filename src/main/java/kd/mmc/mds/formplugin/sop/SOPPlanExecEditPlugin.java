/*
 * Drives a calculation-log form that shows a progress bar and a grid of step log entries. On
 * binding, statuses A or B start the bar; other statuses refresh the grid right away. Each
 * progress tick calls sortEntryByResultSeq. It re-reads the mds_plancalclog record by the form id,
 * sorts the step rows with MdsEntrySeqComparotor and rebuilds the grid. It then returns a percent
 * for the bar. Statuses C, D and E stop the bar, and setProgressBarColorAndStatus then picks the
 * label text, icon visibility and bar color.
 */
package kd.mmc.mds.formplugin.sop;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mrp.common.enums.ResultEnum;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;

public class SOPPlanExecEditPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String CALCULATE_PRO = "calculatepro";
    private static final String ENTRY_ENTITY = "execlogeentry";
    private static final String CALCULATE_STATUS = "calculatestatus";
    private static final String PROGRESS_BARAP = "progressbarap";
    private static final String LABELAP = "labelap";
    private static final String IMAGE_FAIL = "image_fail";
    private static final String IMAGE_SUCCESS = "image_success";
    /**
     * Compared against the form id so that sortEntryByResultSeq skips a record whose id is 0.
     */
    private  Long zeroLong = 0L;//id为0的单据不处理

    private String CALC_ENTITY = "mds_plancalclog";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as listener is what makes the bar call onProgress on each tick
        // while it runs.
        ProgressBar progressBar = this.<ProgressBar>getControl(PROGRESS_BARAP);
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar =  this.<ProgressBar>getControl(PROGRESS_BARAP);
        if (progressBar != null) {
            String calculatestatus = (String)this.getModel().getValue(CALCULATE_STATUS);
            //如果是A/B,开启进度条
            if(StringUtils.equalsIgnoreCase(calculatestatus, "A") || StringUtils.equalsIgnoreCase(calculatestatus, "B")) {
                progressBar.start();
            }else{
                sortEntryByResultSeq();
            }
            //获取当前进度
            BigDecimal calculatepro = (BigDecimal)this.getModel().getValue(CALCULATE_PRO);
            // intValue drops the fraction, so a stored 66.7 shows as 66.
            progressBar.setPercent(calculatepro.intValue());
            this.setProgressBarColorAndStatus(calculatestatus);
        }
        // 设置单元格颜色
        ControlUtil.setCellColor(this.getView(),ENTRY_ENTITY,"entryresult", ResultEnum.SUCCESS.getValue(),"#1BA854","","rgba(255,0,0,0.7)","");
        // Runs for every status, so when the status is not A or B the grid is rebuilt a second
        // time here.
        sortEntryByResultSeq();
    }



    private int sortEntryByResultSeq() {
        Object id = this.getModel().getValue("id");
        // The id is cast to Long, so the model must hold a Long id.
        if (id == null || this.zeroLong.compareTo((Long)id) == 0) {
            return 0;
        }
         QFilter qfilter = new QFilter("id","=",this.getModel().getValue("id"));
        //获取排序前的数据
        String orderSeq = "execlogeentry.entrystepseq asc";
        // The query yields one flattened row per entry line, each repeating the header fields,
        // ordered by the step sequence as text.
        DynamicObjectCollection dyn = QueryServiceHelper.query(CALC_ENTITY,"stepcount,startdate,enddate,summin,calculatestatus,calculatepro,execlogeentry.*",new QFilter[]{qfilter},orderSeq);
        ProgressBar progressBar = this.getControl(PROGRESS_BARAP);
        int count = dyn.size();
        int stepCount = 0;
        //已执行步骤数取行数减一
        if(count > 0){
            // Executed steps are the row count minus one, e.g. 4 rows count as 3 finished steps.
            count --;
        }
        if( dyn.size() > 0) {
            stepCount = dyn.get(0).getInt("stepcount");
        }

        List<DynamicObject> list = new ArrayList<>(16);
        Iterator<DynamicObject> lits = dyn.iterator();
        while(lits.hasNext()){
            list.add(lits.next());
        }
        // Re-sorts in memory because the text ordering of the query would put "10" before "2".
        Collections.sort(list, new MdsEntrySeqComparotor());
        //删除数据
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // beginInit and endInit wrap the clear so the deletion runs as initialisation rather than
        // as user edits.
        model.beginInit();
        model.deleteEntryData(ENTRY_ENTITY);
        model.endInit();
        //把数据刷新状态
        this.getView().updateView(ENTRY_ENTITY);
        //把排序后的数据填充
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        Iterator<DynamicObject> its = list.iterator();
        while(its.hasNext()) {
            DynamicObject it = its.next();
            vs.addField("seq");
            vs.addField("entryresult");
            vs.addField("entrystepseq");
            vs.addField("entrystepname");
            vs.addField("entryprocessdata");
            vs.addField("entryoperatmin");
            vs.addField("entrydetailmsg");
            vs.addField("entrydetailmsg_tag");
            vs.addRow(new Object[]{it.get("execlogeentry.seq"),it.get("execlogeentry.entryresult"),it.get("execlogeentry.entrystepseq"),it.get("execlogeentry.entrystepname")
                ,it.get("execlogeentry.entryprocessdata"),it.get("execlogeentry.entryoperatmin"),it.get("execlogeentry.entrydetailmsg"),it.get("execlogeentry.entrydetailmsg_tag")});
        }
        //更新模型
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        //更新开始和结束日期及耗时
        model.setValue("startdate",dyn.get(0).getString("startdate"));
        model.setValue("enddate", dyn.get(0).getString("enddate"));
        model.setValue("summin", dyn.get(0).getString("summin"));
        model.endInit();
        //更新到平台
        this.getView().updateView(ENTRY_ENTITY);
        this.getView().updateView("startdate");
        this.getView().updateView("enddate");
        this.getView().updateView("summin");
        //更新进度条
        int percent = 0;
        if(stepCount != 0) {

            // Integer division, e.g. 3 finished steps of 8 gives 300/8 = 37; a stepCount of 0
            // leaves the percent at 0.
            percent = (count*100)/stepCount;
        }
        String status = dyn.get(0).getString(CALCULATE_STATUS);
        // C, D and E end the run; only C forces 100, while D and E keep the computed percent.
        if("C".equals(status) || "D".equals(status) || "E".equals(status)){
            if("C".equals(status)){
                percent = 100;
            }
            //如果当前状态为完成状态,停止页面的刷新
            this.getModel().setValue(CALCULATE_STATUS,status);
            this.getView().updateView(CALCULATE_STATUS);
            progressBar.stop();
            // Re-enables the calculating control once the run has ended.
            this.getView().setEnable(Boolean.TRUE,new String[]{"calculating"});
            this.setProgressBarColorAndStatus((String)this.getModel().getValue(CALCULATE_STATUS));
        }
        // 设置单元格颜色
        ControlUtil.setCellColor(this.getView(),ENTRY_ENTITY,"entryresult", ResultEnum.SUCCESS.getValue(),"#1BA854","","rgba(255,0,0,0.7)","");




        this.getModel().setValue(CALCULATE_PRO,percent);
        progressBar.setPercent(percent);
        this.getView().updateView(PROGRESS_BARAP);
        // Clears the changed flag so these refresh writes do not leave the form marked as edited.
        this.getModel().setDataChanged(false);
        //返回当前进度
        return percent;
    }


    @Override
    public void onProgress(ProgressEvent event) {
        // The percent from the refresh becomes the bar's new progress value.
        event.setProgress(this.sortEntryByResultSeq());
    }

    /**
     * Orders step sequences that are plain numbers like "3" or dashed like "3-2".
     */
    public static class MdsEntrySeqComparotor implements Comparator<DynamicObject>{
        @Override
        public int compare(DynamicObject dys, DynamicObject dyn) {
            //短杠比较
            String dysSeq = dys.getString("execlogeentry.entrystepseq");
            String dynSeq = dyn.getString("execlogeentry.entrystepseq");
            //都没有短杠,直接数字对比
            if(!dysSeq.contains("-") && !dynSeq.contains("-") ){
                int dysi = Integer.parseInt(dysSeq);
                int dyni = Integer.parseInt(dynSeq);
                return dysi -dyni;
            }
            //dys有短杠,dyn没有短杠，取短杠前面数字与dyn直接对比
            if(dysSeq.contains("-") && !dynSeq.contains("-")){
                // Only the part before the dash counts, e.g. "3-2" vs "5" compares 3 with 5, and
                // "3-1" vs "3" ties at 0.
                int dysi = Integer.parseInt(dysSeq.split("-")[0]);
                int dyni = Integer.parseInt(dynSeq);
                return dysi -dyni;
            }
            //dyn有短杠,dys没有短杠，取短杠前面数字与dys直接对比
            if(!dysSeq.contains("-") && dynSeq.contains("-")){
                int dyni = Integer.parseInt(dynSeq.split("-")[0]);
                int dysi = Integer.parseInt(dysSeq);
                return dysi -dyni;
            }

            // When both have dashes the numbers before the dash compare first, then those after
            // it, so "9-1" sorts before "10-1" and "3-2" before "3-10".
            String[] dysParts = dysSeq.split("-");
            String[] dynParts = dynSeq.split("-");
            int diff = Integer.parseInt(dysParts[0]) - Integer.parseInt(dynParts[0]);
            return diff != 0 ? diff : Integer.parseInt(dysParts[1]) - Integer.parseInt(dynParts[1]);
        }

    }


    /**
     * Statuses A and B, a run not yet finished, show the running label, hide both icons and return
     * before any color change. Any other status except D or E, including C or null, shows success
     * in green. D and E show failure in red.
     */
    private void setProgressBarColorAndStatus(String cStatus) {
        String color = "#1BA854";
        Label lab = this.getControl("labelap");
        if (StringUtils.equalsIgnoreCase(cStatus, "A") || StringUtils.equalsIgnoreCase(cStatus, "B")) {
            lab.setText(ResManager.loadKDString("运行中...", "CaculateLogEdit_0", "mpscmm-msplan-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"image_fail", "image_success"});
            return;
        }
        if (!StringUtils.equalsIgnoreCase(cStatus, "D") && !StringUtils.equalsIgnoreCase(cStatus, "E")) {
            lab.setText(ResManager.loadKDString("运行成功", "CaculateLogEdit_2", "mpscmm-msplan-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"image_fail"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"image_success"});
        } else {
            color = "rgba(255,0,0,0.7)";
            lab.setText(ResManager.loadKDString("运行失败", "CaculateLogEdit_1", "mpscmm-msplan-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"image_success"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"image_fail"});
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("fc", color);
        // The "fc" key sends the chosen color to the progress bar's metadata.
        this.getView().updateControlMetadata("progressbarap", fieldMap);
    }
}
