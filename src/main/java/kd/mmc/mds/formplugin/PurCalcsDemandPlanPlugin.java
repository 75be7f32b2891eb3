/*
 * Drives the edit form of a demand plan calculation scheme. It shows, hides and relabels fields
 * according to the source type held in stype, narrows the lookup lists of the source name, target
 * version, offset version and plan group fields, and keeps the start and end dates consistent.
 * registerListener wires the toolbar and the four lookup fields to this class, so beforeF7Select
 * and itemClick receive their events. Clicking calculatesetting opens a settings form through
 * CalcuColumns. closedCallBack copies the returned schedule into the bill, records the chosen
 * action in the page cache under op, and saves. After a save, afterDoOperation passes that op to
 * CalcuColumns.exec and clears it.
 */
package kd.mmc.mds.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * <pre>
 *  单据界面插件  -计算方案。
 *      在考虑<strong>采购需求计划计算</strong>的界面插件时，主要的工作：
 *      1. 控制用户的输入，对照目标版本的进行合法性校验。
 * </pre>
 */
public class PurCalcsDemandPlanPlugin  extends AbstractBillPlugIn implements BeforeF7SelectListener {
    
    private static final String BTNRUN      = "calculating";
    /**
     * 来源 - 需求计划
     */
    private static final String IFORECAST  = "0";
    private static final String IMDS        = "1";
    /**
     * Values of stype, the plan source type. IFORECAST and FIXED_XQJH share "0", and XQJH_GLGX
     * shares "1" with IMDS, so the checks and switches over stype can use either name for the same
     * case.
     */
    private static final String FIXED_XQJH = "0";
    private static final String FIXED_YCBB = "2";
    private static final String FIXED_CJJG = "3";
    private static final String FIXED_LSXS = "4";
    private static final String FIXED_XSDD = "5";// 关联销售订单产生
    private static final String FIXED_QT   = "6";// 关联其他
    private static final String FIXED_SPLIT   = "7";// 需求计划拆分规则
    /**
     * 计划关系
     */
    private static final String XQJH_GLGX  = "1";
    /**
     * Field keys of the bill model and controls that this plugin reads or sets.
     */
    private static final String C_STYPE    = "stype";
    /**
     * Entity names that chgStype writes into sourcetype, one per source type. FCCORL is also the
     * entity that f7BeforePV loads to read a relationship's target version.
     */
    private static final String VRDS       = "mds_vrds";
    private static final String FCCORL     = "mds_corl";
    private static final String DELIVERYQUERYSET     = "mds_deliveryqueryset";
    private static final String SOURCEDATACONFIG = "mrp_resource_dataconf_rgt";
    private static final String SPLITRULE  =  "mds_splitcorl";
    private static final String C_NUMBER   = "number";
    /**
     * Property paths used in QFilters. GTYPE matches the group number of a listed version, and
     * TGTVRN_NUMBER reads the target version number from a loaded relationship record.
     */
    private static final String GTYPE      = "group.number";
    private static final String TGTVRN_NUMBER = "tgtvrnnum.number";
    
    private static final String C_ISQUOTA      = "isquota";
    private static final String C_DUMMYSITE      = "dummysite";
    private static final String BAR_ENABLE        = "enable";
    private static final String BAR_DISABLE        = "disable";
    /**
     * Keys of the enable and disable toolbar buttons and of the matching operations. afterBindData
     * and setViewStyle always leave these two buttons in opposite states.
     */
    private static final String KEY_ENABLE        = "enable";
    private static final String KEY_DISABLE        = "disable";
    
    /**
     * 列名
     */
    private static final String C_BOM       = "bomtype";
    private static final String C_OPENLV   = "openlv";
    private static final String C_SETOFFVERID = "setoffverid";
    private static final String C_SOURCETYPE = "sourcetype";
    private static final String C_SOURCENAME = "sourcename";
    
    /**
     * 计划组织
     */
    private static final String C_PLANGRP   = "plangrp";
    /**
     * 目标版本
     */
    private static final String C_PREDVERSION   = "predversion";
    /**
     * 参数集合
     */
    private static final String C_DEDUCT   = "deduct";
    /**
     * Both fields are reset to zero whenever deduct changes; see chgDeduct.
     */
    private static final String C_DEDUCTH  = "deduct_h";
    private static final String C_DEDUCTT  = "deduct_t";
    private static final String PROJNAME   = "mmc-mds-formplugin";
    /**
     * Custom parameter set on the source name lookup list for source types 1 and 7.
     */
    private static final String KEY_SHOWMODE   = "showMode";
    
    /**
     * Runs once the bill is bound to the form and restores the visibility and captions that
     * propertyChanged sets during live edits. It must follow the same per-type rules as chgStype,
     * or a reopened bill would show different fields than one just edited.
     */
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
        
        // dummysite is shown only while isquota is true. chgIsQuota keeps this in step on later
        // edits.
        Boolean isquota = (Boolean)getView().getModel().getDataEntity().getBoolean(C_ISQUOTA);
        if(isquota){
            getView().setVisible(true, new String[] {C_DUMMYSITE});
        }else{
            getView().setVisible(false, new String[] {C_DUMMYSITE});
        }
        
        // The offset version field is used only for source type 3, so it is hidden for every other
        // type.
        String type = getView().getModel().getDataEntity()
                .getString(C_STYPE);
        if (! FIXED_CJJG.equals(type)) {
            getView().setVisible(false, new String[] {C_SETOFFVERID});
        } else {
            getView().setVisible(true, new String[] {C_SETOFFVERID});
        }
        
        // The caption of the source name field follows the source type. Type 7 also hides the
        // target version and makes it optional, as chgStype does. For an unknown type the caption
        // is left unchanged here.
        BasedataEdit baseEdit = (BasedataEdit) this.getView().getControl(C_SOURCENAME);
        if (IFORECAST.equals(type)) {
        	baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划", "PurCalcsDemandPlanPlugin_0", PROJNAME, new Object[0])));
        } else if (IMDS.equals(type)){
        	baseEdit.setCaption(new LocaleString(ResManager.loadKDString("计划关联关系", "PurCalcsDemandPlanPlugin_1", PROJNAME, new Object[0])));
        } else if (FIXED_YCBB.equals(type)){
        	baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测", "PurCalcsDemandPlanPlugin_2", PROJNAME, new Object[0])));
        } else if (FIXED_CJJG.equals(type)){
        	baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测冲减定义", "PurCalcsDemandPlanPlugin_3", PROJNAME, new Object[0])));
        }else if (FIXED_LSXS.equals(type)){
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("发货数据", "PurCalcsDemandPlanPlugin_11", PROJNAME, new Object[0])));
        } else if (FIXED_XSDD.equals(type) || FIXED_QT.equals(type)){
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("取数配置", "PurCalcsDemandPlanPlugin_10", PROJNAME, new Object[0])));
        } else if (FIXED_SPLIT.equals(type)){
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划拆分规则", "PurCalcsDemandPlanPlugin_12", PROJNAME, new Object[0])));
            BasedataEdit predversion = (BasedataEdit) this.getView().getControl(C_PREDVERSION);
            predversion.setMustInput(Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, new String[]{C_PREDVERSION});
        }
        
        // Shows or hides the confirm status checkbox, with a caption for the same type.
        changeBillStatusCheckbox(type);
        
        // A calstatus of "A" enables only the enable button, and any other non-null value enables
        // only the disable button. When calstatus is null, both buttons keep their current state.
        String calstatus = (String) this.getModel().getValue("calstatus");  //获取值
        if(calstatus != null){
            if("A".equals(calstatus)) {
                this.getView().setEnable(Boolean.TRUE, new String[] {KEY_ENABLE});
                this.getView().setEnable(Boolean.FALSE, new String[] {KEY_DISABLE});
            }else {
                this.getView().setEnable(Boolean.FALSE, new String[] {KEY_ENABLE});
                this.getView().setEnable(Boolean.TRUE, new String[] {KEY_DISABLE});
            }
        }

    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        String operateKey = e.getOperateKey();
        // A successful disable operation calls setViewStyle("0"), which leaves only the enable
        // button usable; a successful enable operation does the reverse. A failed one leaves both.
        if (StringUtils.equals(KEY_DISABLE, operateKey) && e.getOperationResult().isSuccess()) {
            this.setViewStyle("0");
        }
        if (StringUtils.equals(KEY_ENABLE, operateKey) && e.getOperationResult().isSuccess()) {
            this.setViewStyle("1");
        }
        
        // For save, the op value that closedCallBack left in the page cache ("save" or "rn") tells
        // CalcuColumns.exec what to do with the schedule. A save started any other way passes
        // whatever the cache holds, which is the empty string after an earlier save.
        if ("save".equals(e.getOperateKey())) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                // 保存时执行配置
                String op = this.getPageCache().get("op");
                // calctype tells CalcuColumns which calculation kind this form belongs to, using
                // the ordinal of XQJH_CAL.
                int calctype = CalcuColumns.Caltype.XQJH_CAL.ordinal();
                CalcuColumns.exec(op, this.getModel().getDataEntity(), this.getView(), calctype);
            }
            // The cache is cleared whether or not the save succeeded, so a later plain save does
            // not reuse the previous settings action.
            this.getPageCache().put("op", "");
        } else if ("calculating".equalsIgnoreCase(operateKey)){
            //计算
            BillShowParameter bsp = new BillShowParameter();
            // The calculating operation opens mds_planexec in a new main tab, in add-new mode,
            // under this form's app. It passes this bill's primary key as the custom parameter
            // params.
            Map<String, Object> params = new HashMap<>(16);
            params.put("params", this.getModel().getDataEntity().getPkValue());

            // The form must have been opened with a BillShowParameter, or this cast throws.
            BillShowParameter billShowParameter = ( BillShowParameter )this.getView().getFormShowParameter();
            bsp.setCustomParams(params);
            bsp.setFormId("mds_planexec");
            bsp.setAppId(billShowParameter.getAppId());
            bsp.setStatus(OperationStatus.ADDNEW);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setCaption(ResManager.loadKDString("需求计划运算", "PurCalcsDemandPlanPlugin_4", PROJNAME, new Object[0]));
            this.getView().showForm(bsp);
        }
    }
    
    /**
    * 设置启用、禁用按钮状态
    * @param type
    */
    private void setViewStyle(String type) {
        // "0" enables the enable button and disables the disable button. Any other value,
        // including "1" and null, does the reverse.
        if ( "0".equals(type)) {
            this.getView().setEnable(Boolean.TRUE, new String[] {KEY_ENABLE});
            this.getView().setEnable(Boolean.FALSE, new String[] {KEY_DISABLE});
        }else {
            this.getView().setEnable(Boolean.FALSE, new String[] {KEY_ENABLE});
            this.getView().setEnable(Boolean.TRUE, new String[] {KEY_DISABLE});
        }
    }

    /**
     * 过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent pbe) {
        // Called before any of the four registered lookup lists opens. It adds QFilters to the
        // list parameter according to the field being looked up and the current stype.
        String sname = pbe.getProperty().getName();
        ListShowParameter showParam  = (ListShowParameter) pbe.getFormShowParameter();
        String mainType = (String) this.getModel().getValue(C_STYPE);
        if (C_SOURCENAME.equals(sname)) {
            //据来源类型，过滤来源名称
            DynamicObject dest = (DynamicObject)this.getModel().getValue(C_PREDVERSION);
            // realType is the group number the listed versions must have: "0" for forecast type 2
            // and "1" for every other type. f7BeforeSN uses it only for types 0 and 2, so type 0
            // lists group 1 and type 2 lists group 0.
            String realType = mainType.equals(FIXED_YCBB) ? "0" : "1";
            f7BeforeSN(showParam, mainType, realType, dest);
            // Returning here means the source name lookup gets only its own filters.
            return;
        } 
        
        if (C_PREDVERSION.equals(sname)) {
            //目标版本
            DynamicObject source = (DynamicObject)this.getModel().getValue(C_SOURCENAME);
            f7BeforePV(showParam, mainType, source);
        } 
        // The offset version list is built from the chosen source, so this lookup is cancelled
        // with a message until source name is set.
        if (C_SETOFFVERID.equals(sname)) {
            //冲减版本
            DynamicObject source = (DynamicObject)this.getModel().getValue(C_SOURCENAME);
            if (source == null) {
                getView().showErrorNotification( ResManager.loadKDString("请选择“来源版本”。", "PurCalcsDemandPlanPlugin_5", PROJNAME, new Object[0]));
                pbe.setCancel(true);
                return;
            }
            f7BeforeSetOff(showParam, mainType, source);
        } 
        // Plan groups are limited to those created by the org of the target version. The lookup is
        // cancelled if either the target version or its org is missing.
        if (C_PLANGRP.equals(sname)) {
            //计划组织
            DynamicObject dvrds = (DynamicObject) this.getModel().getValue(C_PREDVERSION);
            if (dvrds == null) {
                getView().showErrorNotification( ResManager.loadKDString("请选择“目标版本”。", "PurCalcsDemandPlanPlugin_6", PROJNAME, new Object[0]));
                pbe.setCancel(true);
                return;
            }
            DynamicObject useorg = dvrds.getDynamicObject("org");
            if (useorg == null) {
                getView().showErrorNotification(ResManager.loadKDString("“使用组织”为空。", "PurCalcsDemandPlanPlugin_7", PROJNAME, new Object[0]));
                pbe.setCancel(true);
                return;
            }
            ListFilterParameter listFilter = showParam.getListFilterParameter();
            listFilter.getQFilters().add(new QFilter("createorg", "=", useorg.getPkValue()));
        }
    }

    /**
     * openlv becomes mandatory while bomtype has a value and optional once it is cleared. Only the
     * first entry of the change set is read.
     */
    private void chgBom(PropertyChangedArgs e) {
        DynamicObject bomNew = (DynamicObject) e.getChangeSet()[0].getNewValue();

        //开立率
        DecimalEdit baseEdit = (DecimalEdit) this.getView().getControl(C_OPENLV);
        if (null==bomNew) {
            baseEdit.setMustInput(false);
        } else {
            baseEdit.setMustInput(true);
        }
    }
    
    private void chgIsQuota(PropertyChangedArgs e) {
        // The dummysite field is visible only while the new isquota value is true, matching the
        // rule in afterBindData.
        Boolean isquota = (Boolean) e.getChangeSet()[0].getNewValue();
        
        if(isquota){
            getView().setVisible(true, new String[] {C_DUMMYSITE});
        }else{
            getView().setVisible(false, new String[] {C_DUMMYSITE});
        }
    }
    
    /**
     * 扣减类型
     */
    private void chgDeduct() {
        // Changing the deduction type zeroes both deduct_h and deduct_t, so values entered for the
        // previous type are not kept.
        this.getModel().setValue(C_DEDUCTH, 0);
        this.getModel().setValue(C_DEDUCTT, 0);
    }

    private void chgEnd(PropertyChangedArgs e) {
        Date end = (Date) e.getChangeSet()[0].getNewValue();
        // An end date earlier than now, as judged by CalcuColumns.compare, is cleared, and so is
        // one earlier than start. For example, with start on the 10th and a new end on the 5th,
        // compare(start, end) is positive and end is reset to null. A null end passes both checks.
        if (null!=end && 0>CalcuColumns.compare(end, new Date(System.currentTimeMillis()))) {
            this.getModel().setValue("end", null);
            return;
        }
        Date start = (Date)this.getModel().getValue("start");
        if (null!=start && null!=end) {
            if (0 < CalcuColumns.compare(start, end)) {
                this.getModel().setValue("end", null);
                return;
            }
        }
    }

    private void chgPv(PropertyChangedArgs e) {
        // When a target version replaces an earlier one, source name is cleared because its lookup
        // list is filtered by the target version. Choosing the first target version leaves source
        // name unchanged.
        DynamicObject old = (DynamicObject)e.getChangeSet()[0].getOldValue();
        if (null != old) {
            this.getModel().setValue(C_SOURCENAME, null);
        }
    }

    private void chgStart(PropertyChangedArgs e) {
        
        // Mirrors chgEnd. A start date before now, or after the current end, is reset to null. For
        // example, with end on the 5th and a new start on the 10th, compare(start, end) is
        // positive and start is cleared.
        Date start = (Date) e.getChangeSet()[0].getNewValue();
        if (null!=start && 0>CalcuColumns.compare(start, new Date(System.currentTimeMillis()))) {
            this.getModel().setValue("start", null);
            return;
        }
        Date end = (Date)this.getModel().getValue("end");
        if (null!=start && null!=end) {
            if (0< CalcuColumns.compare(start, end)) {
                this.getModel().setValue("start", null);
                return;
            }
        }
    }

    /**
     * 处理 - 计划来源
     * @param e
     */
    private void chgStype(PropertyChangedArgs e) {
        // Applies a new source type: it relabels source name, writes the entity of the matching
        // source into sourcetype, and resets the fields that depend on the old type.
        BasedataEdit baseEdit = (BasedataEdit) this.getView().getControl(C_SOURCENAME);
        String type = (String) e.getChangeSet()[0].getNewValue();
        if(IFORECAST.equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划", "PurCalcsDemandPlanPlugin_0", PROJNAME, new Object[0])));
            this.getModel().setValue(C_SOURCETYPE, VRDS);
            
        } else if (IMDS.equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("计划关联关系", "PurCalcsDemandPlanPlugin_1", PROJNAME, new Object[0])));
            this.getModel().setValue(C_SOURCETYPE, FCCORL);
            
        } else if (FIXED_YCBB.equals(type)) {
        	baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测", "PurCalcsDemandPlanPlugin_2", PROJNAME, new Object[0])));
            this.getModel().setValue(C_SOURCETYPE, VRDS);
            
        } else if (FIXED_CJJG.equals(type)) {
        	baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测冲减定义", "PurCalcsDemandPlanPlugin_3", PROJNAME, new Object[0])));
        	this.getView().setVisible(true, new String[] {C_SETOFFVERID});
            this.getModel().setValue(C_SOURCETYPE, "mds_setoffsetting");
            
        }else if (FIXED_LSXS.equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("发货数据", "PurCalcsDemandPlanPlugin_11", PROJNAME, new Object[0])));
            this.getModel().setValue(C_SOURCETYPE, DELIVERYQUERYSET);
            
        } else if (FIXED_XSDD.equals(type) || FIXED_QT.equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("取数配置", "PurCalcsDemandPlanPlugin_10", PROJNAME, new Object[0])));
            this.getModel().setValue(C_SOURCETYPE, SOURCEDATACONFIG);
            // The sales order type also sets processmode to "4"; type 6 leaves processmode
            // unchanged.
            if(FIXED_XSDD.equals(type)) {
                this.getModel().setValue("processmode", "4");
            }
        }  else if (FIXED_SPLIT.equals(type)) {
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划拆分规则", "PurCalcsDemandPlanPlugin_12", PROJNAME, new Object[0])));
            this.getModel().setValue(C_SOURCETYPE, SPLITRULE);
            //利用新增分支重置版本字段的设置
            this.getModel().setValue(C_PREDVERSION, null);
            BasedataEdit predversion = (BasedataEdit) this.getView().getControl(C_PREDVERSION);
            predversion.setMustInput(Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, new String[]{C_PREDVERSION});
        }
        
        // Any type other than 7 shows the target version again and makes it mandatory, undoing
        // what type 7 set.
        if (! FIXED_SPLIT.equals(type)) {
            BasedataEdit predversion = (BasedataEdit) this.getView().getControl(C_PREDVERSION);
            predversion.setMustInput(Boolean.TRUE);
            this.getView().setVisible(Boolean.TRUE, new String[]{C_PREDVERSION});
        }
        // Any type other than 3 hides and clears the offset version, because f7BeforeSetOff
        // filters that list only for type 3.
        if (! FIXED_CJJG.equals(type)) {
            this.getView().setVisible(false, new String[] {C_SETOFFVERID});
            this.getModel().setValue(C_SETOFFVERID, null);
        }
        // Source name is always cleared, because the old value belongs to the previous source
        // entity.
        this.getModel().setValue(C_SOURCENAME, null);
        // sourcetype was set by code rather than by the user, so its business-changed flag is
        // reset to keep this change from counting as a user edit.
        int ordinal = this.getModel().getProperty(C_SOURCETYPE).getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    /**
     * 表单设置框中回值
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        // Receives the map returned by the settings form; a null or empty map does nothing.
        @SuppressWarnings("unchecked")
        Map<String, Object> csettings = (Map<String, Object>)closed.getReturnData();
        if (null == csettings || csettings.isEmpty()) {
            return;
        }
        // An op of 0 stores "save" and an op of 1 stores "rn" in the page cache before calling
        // save, so afterDoOperation can pass the value on. Any other op does nothing.
        Integer action = (Integer) csettings.get("op");
        switch (action) {
        case 0:
            this.getPageCache().put("op", "save");
            save(csettings);
            break;
        case 1:
            this.getPageCache().put("op", "rn");
            save(csettings);
            break;
        default:
        }
    }

    /**
     * 过滤：目标版本。
     * @param showParam
     * @param mainType
     * @param source
     */
    @SuppressWarnings("unchecked")
    private void f7BeforePV(ListShowParameter showParam, String mainType, DynamicObject source) {
        // For types 0 and 2, the target version list excludes, by number, the version already
        // chosen as source. For type 1, the list is narrowed to the one version the chosen
        // relationship targets, read from the full mds_corl record. Every type then keeps only
        // versions of group 1.
        ListFilterParameter filters = showParam.getListFilterParameter();
        List<QFilter> qFilters = filters.getQFilters();
        switch (mainType) {
        case FIXED_XQJH:
        case FIXED_YCBB:
            if (null != source) {
                qFilters.add(new QFilter(C_NUMBER, "!=", source.getString(C_NUMBER)));
            }
            break;
        case XQJH_GLGX:
            if (null != source) {
                DynamicObject fccorl = BusinessDataServiceHelper.loadSingle(source.getPkValue(), FCCORL);
                qFilters.add(new QFilter(C_NUMBER, "=", fccorl.get(TGTVRN_NUMBER)));
            }
            break;
            default:
        }
        qFilters.add(new QFilter(GTYPE, "=", XQJH_GLGX));
    }

    /**
     * 冲减版本
     * @param showParam
     * @param mainType
     * @param source
     */
    private void f7BeforeSetOff(ListShowParameter showParam, String mainType, DynamicObject source) {
        ListFilterParameter filters = showParam.getListFilterParameter();
        List<QFilter> qFilters = filters.getQFilters();
        // Only for type 3, this collects the fsetoffverid of every t_mds_fnreport row whose fsetid
        // is the chosen source's key, on the pur route, and limits the list to those ids. With no
        // matching rows, the filter is "id in" an empty set.
        if(FIXED_CJJG.equals(mainType)) {
            Set<Long> setOffVerIds =  new HashSet<>(16);
            DataSet queryMainData =  DB.queryDataSet("qSetOffData", new DBRoute("pur"), "select fsetoffverid from t_mds_fnreport where fsetid =" + source.getPkValue());
            // The data set is closed in finally, so the query is released even if reading a row
            // throws.
            try {
                Iterator<Row> iteratorMain = queryMainData.iterator();
                while (iteratorMain.hasNext()) {
                    Row row = iteratorMain.next();
                    setOffVerIds.add(row.getLong("fsetoffverid"));
                }
            } finally {
                queryMainData.close();
            }
            qFilters.add(new QFilter("id", "in", setOffVerIds));
        }
    }

    /**
     * 来源名称
     * @param showParam
     * @param mainType
     * @param realType
     * @param vrds
     */
    private void f7BeforeSN(ListShowParameter showParam, String mainType, String realType, DynamicObject vrds) {
        // Types 0 and 2 list versions of group realType other than the target version itself. Type
        // 1 lists relationships whose tgtvrnnum is the target version and sets showMode to MDS.
        // Type 5 lists data configurations that map sales orders to mds_data, and type 6 lists any
        // configuration targeting mds_data. Type 7 lists relationships with corltype MDS and sets
        // showMode. Type 3 and unknown types add no filter.
        ListFilterParameter filters = showParam.getListFilterParameter();
        List<QFilter> qFilters = filters.getQFilters();

        switch (mainType) {
        case FIXED_XQJH:
        case FIXED_YCBB:
            if (null != vrds) { // 预测目标版本
                qFilters.add(new QFilter("id", "!=", vrds.getPkValue()));
            }
            qFilters.add(new QFilter(GTYPE, "=", realType));
            break;
        case IMDS:
            if (null!=vrds) {
                qFilters.add(new QFilter("tgtvrnnum", "=", vrds.getPkValue()));
            }
            showParam.setCustomParam(KEY_SHOWMODE, "MDS");
            break;
        case FIXED_CJJG:
            break;
            
        case FIXED_XSDD:
            qFilters.add(new QFilter("billfieldtransfer.srcbill", "=", "sm_salorder"));
            qFilters.add(new QFilter("billfieldtransfer.destbill", "=", "mds_data"));
            break;
            
        case FIXED_QT:
            qFilters.add(new QFilter("billfieldtransfer.destbill", "=", "mds_data"));
            break;
            
        case FIXED_SPLIT:
            qFilters.add(new QFilter("corltype", "=", "MDS"));
            showParam.setCustomParam(KEY_SHOWMODE, "MDS");
            break;
            default:
        }
    }
    
    private void initPageParams() {
        this.getView().setVisible(Boolean.FALSE, new String[] {
                C_ISQUOTA
        } );
    }

    /**
     * 工具栏点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the calculatesetting toolbar item is handled; it opens the schedule settings form.
        String item = evt.getItemKey();
        switch (item) {
        case "calculatesetting":
            runSet();
            break;
            default:
        }
    } 
    
    /**
     * 属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes each field change to its handler. For stype, the confirm status checkbox is
        // refreshed after chgStype, using the same new value.
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
        case C_STYPE:
            //计划来源
            chgStype(e);
            String type = (String)e.getChangeSet()[0].getNewValue();
            changeBillStatusCheckbox(type);
            break;
        case C_PREDVERSION:
            //目标版本
            chgPv(e);
            break;
        case C_DEDUCT:
            //扣减类型
            chgDeduct();
            break;
        case "start":
            chgStart(e);
            break;
        case "end":
            chgEnd(e);
            break;
        case C_BOM:
            chgBom(e);
            break;
        case C_ISQUOTA:
            chgIsQuota(e);
            break;
            default:
        }
        
    }
    
    /**
    * 按来源类型设置确认状态字段的显示与标题
    * @param type
    */
    private void changeBillStatusCheckbox(String type) {
        // The confirm status checkbox is shown, with a caption for that type, only for types 0 and
        // 2, and is hidden for all other types.
        FieldEdit baseEdit = (FieldEdit) this.getView().getControl("billstatuscheckbox");
        if(IFORECAST.equals(type)) {
            this.getView().setVisible(true, new String[]{"billstatuscheckbox"});
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划确认状态", "PurCalcsDemandPlanPlugin_8", PROJNAME, new Object[0])));
        }else if(FIXED_YCBB.equals(type)){
            this.getView().setVisible(true, new String[]{"billstatuscheckbox"});
            baseEdit.setCaption(new LocaleString(ResManager.loadKDString("预测确认状态", "PurCalcsDemandPlanPlugin_9", PROJNAME, new Object[0])));
        }else {
            this.getView().setVisible(false, new String[]{"billstatuscheckbox"});
        }
        
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for toolbar clicks and for the before-lookup events of source
        // name, target version, plan group and offset version. beforeF7Select and itemClick
        // receive events only for the controls registered here.
        super.registerListener(e);
        // 运行、设置
        Toolbar tb = (Toolbar)this.getView().getControl("tbmain");
        tb.addItemClickListener(this);
        // 来源名称
        BasedataEdit bdsource = (BasedataEdit) this.getView().getControl(C_SOURCENAME);
        bdsource.addBeforeF7SelectListener(this);
        // 目标版本
        BasedataEdit bdpred = (BasedataEdit) this.getView().getControl(C_PREDVERSION);
        bdpred.addBeforeF7SelectListener(this);
        // 需求计划组织
        BasedataEdit planorg = (BasedataEdit) this.getView().getControl(C_PLANGRP);
        planorg.addBeforeF7SelectListener(this);
        // 冲减版本
        BasedataEdit setoffverid = (BasedataEdit) this.getView().getControl(C_SETOFFVERID);
        setoffverid.addBeforeF7SelectListener(this);
    }

    private void runSet() {
        // Builds the settings form parameters from the current bill under mds_rplancal, then opens
        // the form through CalcuColumns, passing this plugin along. closedCallBack reads the map
        // the form returns.
        Map<String, Object> params = CalcuColumns.getSetParams(this.getModel().getDataEntity(), "mds_rplancal");
        CalcuColumns.showForm(this, getView(), params);
    }

    /**
     * 保存
     * @param csetting
     */
    private void save(Map<String, Object> csetting) {
        // Copies the run type, time, lapse date and repeat settings from the returned map. The day
        // list goes into daysofweek or daysofmon depending on CalcuColumns.isWeek, and the other
        // field is cleared so only one pattern is stored. The bill is then saved through the view.
        this.getModel().setValue("runningtype", csetting.get("runningtype"));
        this.getModel().setValue("predtime", csetting.get("predtime"));
        this.getModel().setValue("losedate", csetting.get("losedate"));
        this.getModel().setValue("repeattype", csetting.get("repeattype"));
        this.getModel().setValue("repeat", csetting.get("repeat"));
        if (CalcuColumns.isWeek(csetting)) {
            String exp = CalcuColumns.createExp("daysofweek", csetting);
            this.getModel().setValue("daysofweek", exp);
            this.getModel().setValue("daysofmon", null);
        } else {
            String exp = CalcuColumns.createExp("daysofmon", csetting);
            this.getModel().setValue("daysofmon", exp);
            this.getModel().setValue("daysofweek", null);
        }
        CalcuColumns.saveBill(getView());
    }

    @Override
    public void afterLoadData(EventObject e) {
    }
    

}
