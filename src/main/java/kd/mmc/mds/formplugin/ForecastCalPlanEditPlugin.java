/*
 * Edit plugin for a forecast plan scheme, where the stype value decides what the forecast field
 * references. That choice sets the field's caption, the sourcetype entity name, and whether the
 * bill-status checkbox and predversion field are shown. registerListener hooks F7 selection on the
 * predversion and forecast fields. beforeF7Select narrows their selection lists by stype and by
 * each other's current value. afterF7Select keeps the two fields from pointing at the same record.
 * stypeChanged runs only when the user edits stype, so afterBindData reapplies the caption and
 * checkbox and predversion visibility for the stored stype each time the form is bound.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *
 * 预测计划方案编辑插件
 */
public class ForecastCalPlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Resource project passed to every loadKDString call in this class.
     */
    private static final String PROJNAME ="mmc-mds-formplugin";
    private static final String STYPE = "stype";//预测计划类型 0:通用模型 1:预测整合规则定义 2:发货数据
    /**
     * The stype codes compared below run from "0" to "5". FIXED_SPLIT is code "5".
     */
    private static final String STYPE_ZDYC ="0";
    private static final String STYPE_YCGX ="1";
    private static final String STYPE_LSXS ="2";
    private static final String STYPE_XSDD ="3";
    private static final String STYPE_QT ="4";
    private static final String FIXED_SPLIT ="5";
    /**
     * Holds the entity name that the forecast field's records come from, set by stypeChanged.
     */
    private static final String SOURCETYPE = "sourcetype";//预测计划来源
    private static final String PREDVERSION = "predversion";  //预测版本
    private static final String FORECAST = "forecast";  //预测
    private static final String MDS_VRDS = "mds_vrds";  //预测
    private static final String MDS_CORL = "mds_corl";  //预测整合规则定义
    private static final String ID = "id";
    private static final String STATUS = "status";
    private static final String ENABLE = "enable";
    private static final String VERTYPE = "vertype";
    /**
     * Custom parameter key passed to the opened list form.
     */
    private static final String KEY_SHOWMODE = "showMode";
    private static final String CO_CORLTYPE = "corltype";
    private static final String CO_TGTVRNNUM = "tgtvrnnum";
    private static final String BILLSTATUSCHECKBOX ="billstatuscheckbox";

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if(STYPE.equals(propertyName)){
            stypeChanged(e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // These are the list's own filters. The extra ones are added to them only at the end, and
        // only if any were built.
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

        List<QFilter> qFilterList = new ArrayList<>(16);

        String stype =(String) this.getModel().getValue("stype");


        //预测
        if (FORECAST.equals(name)) {
            // Status C and enable 1 apply to the forecast list for every stype, before the
            // stype-specific filters.
            qFilterList.add(new QFilter(STATUS, "=", "C"));
            qFilterList.add(new QFilter(ENABLE, "=", "1"));
            DynamicObject predversion = (DynamicObject)this.getModel().getValue(PREDVERSION);
            if ( STYPE_ZDYC.equals(stype)) {//通用模型只允许选择预测
                qFilterList.add(new QFilter(VERTYPE, "=", "0"));
                if (predversion != null) {
                    // The record already chosen as predversion is excluded, so forecast and
                    // predversion cannot be the same record.
                    qFilterList.add(new QFilter(ID, "!=", predversion.getPkValue()));
                }
            } else if (STYPE_YCGX.equals(stype)) {
                qFilterList.add(new QFilter(CO_CORLTYPE,"=","Forecast"));
                if(predversion != null){
                    // With stype 1, only integration rules whose target version is the chosen
                    // predversion are listed.
                    qFilterList.add(new QFilter(CO_TGTVRNNUM,"=",predversion.getPkValue()));
                }
                param.setCustomParam(KEY_SHOWMODE, "Forecast");
            } else if(STYPE_XSDD.equals(stype)) {//销售订单
                // With stype 3, only data configurations from sm_salorder to mds_data are listed.
                // With stype 4, only the destination has to match.
                qFilterList.add(new QFilter("billfieldtransfer.srcbill", "=", "sm_salorder"));
                qFilterList.add(new QFilter("billfieldtransfer.destbill", "=", "mds_data"));
            } else if(STYPE_QT.equals(stype)) {//其他
                qFilterList.add(new QFilter("billfieldtransfer.destbill", "=", "mds_data"));
            } else if(FIXED_SPLIT.equals(stype)) {//固定比例拆分
                qFilterList.add(new QFilter(CO_CORLTYPE, "=", "Forecast"));
                param.setCustomParam(KEY_SHOWMODE, "Forecast");
            }
            //预测版本
        }else if(PREDVERSION.equals(name)){
            DynamicObject forecast = (DynamicObject) this.getModel().getValue(FORECAST);
            if ( forecast != null && STYPE_YCGX.equals(stype)) {
                // With stype 1 and a forecast chosen, the rule is read from cache and the
                // predversion list is limited to that rule's target version. No filter is added if
                // the rule is not found.
                DynamicObject corl = BusinessDataServiceHelper.loadSingleFromCache(forecast.getPkValue(), MDS_CORL);
                if(corl!=null) {
                    qFilterList.add(new QFilter(ID,"=",corl.get(CO_TGTVRNNUM.concat(".id"))));
                }

            }
        }
        if (qFilters != null&&!qFilterList.isEmpty()) {
            qFilters.addAll(qFilterList);
        }
    }

    public void afterF7Select(AfterF7SelectEvent e) {
        Object source = e.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) source;
            String key = basedataEdit.getFieldKey();
            if (PREDVERSION.equals(key)){
                // Only the predversion field registers this listener. If the newly chosen version
                // has the same primary key as the current forecast, forecast is cleared. This
                // mirrors the exclusion applied when forecast is picked.
                DynamicObject predversion = this.getModel().getDataEntity().getDynamicObject(PREDVERSION);
                DynamicObject forecast = this.getModel().getDataEntity().getDynamicObject(FORECAST);
                if( predversion != null && forecast !=null && Objects.equals(forecast.getPkValue(),predversion.getPkValue())) {
                    this.getModel().setValue(FORECAST, null);
                }

            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Either control may be missing from the view, hence the null checks. forecast only gets
        // the before-select listener.
        BasedataEdit predversion =(BasedataEdit)this.getView().getControl(PREDVERSION);
        if( predversion!= null) {
            predversion.addBeforeF7SelectListener(this);
            predversion.addAfterF7SelectListener(this);
        }

        BasedataEdit forecast =(BasedataEdit)this.getView().getControl(FORECAST);
        if( forecast!= null) {
            forecast.addBeforeF7SelectListener(this);
        }
    }

    public void stypeChanged(PropertyChangedArgs e){
        BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(FORECAST);

        // Only the first change is read, and its new value is treated as the stype code string.
        String value =(String) e.getChangeSet()[0].getNewValue();

        if (STYPE_ZDYC.equals(value)) { //预测
            basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("预测","ForecastCalPlanEditPlugin_0",PROJNAME)));
            this.getModel().setValue(SOURCETYPE,MDS_VRDS);

		// Besides the control caption, the field's display name in the entity metadata is changed
		// too, so text that reads the field name shows the new label.
		this.getView().setVisible(Boolean.TRUE, BILLSTATUSCHECKBOX);
		this.getView().setVisible(Boolean.TRUE, PREDVERSION);
		Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
		IDataEntityProperty field = allFields.get(FORECAST);
		field.getDisplayName().setLocaleValue(ResManager.loadKDString("预测", "ForecastCalPlanEditPlugin_0",PROJNAME));

        } else if (STYPE_YCGX.equals(value)) { //预测整合规则定义
            basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("预测整合规则定义","ForecastCalPlanEditPlugin_1",PROJNAME)));
            this.getModel().setValue(SOURCETYPE,MDS_CORL);

		this.getView().setVisible(Boolean.FALSE, BILLSTATUSCHECKBOX);
		this.getView().setVisible(Boolean.TRUE, PREDVERSION);
		Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
		IDataEntityProperty field = allFields.get(FORECAST);
		field.getDisplayName().setLocaleValue(ResManager.loadKDString("预测整合规则定义", "ForecastCalPlanEditPlugin_1",PROJNAME));

        } else if (STYPE_LSXS.equals(value)) { //历史销售
            basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("发货数据","ForecastCalPlanEditPlugin_2",PROJNAME)));
            this.getModel().setValue(SOURCETYPE, "mds_deliveryqueryset");

		this.getView().setVisible(Boolean.FALSE, BILLSTATUSCHECKBOX);
		this.getView().setVisible(Boolean.TRUE, PREDVERSION);
		Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
		IDataEntityProperty field = allFields.get(FORECAST);
		field.getDisplayName().setLocaleValue(ResManager.loadKDString("发货数据", "ForecastCalPlanEditPlugin_2",PROJNAME));

        } else if (STYPE_XSDD.equals(value) || STYPE_QT.equals(value)) { //销售订单、其他
           basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("取数配置","ForecastCalPlanEditPlugin_3",PROJNAME)));
            this.getModel().setValue(SOURCETYPE,"mrp_resource_dataconf_rgt");

		this.getView().setVisible(Boolean.FALSE, BILLSTATUSCHECKBOX);
		this.getView().setVisible(Boolean.TRUE, PREDVERSION);
		Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
		IDataEntityProperty field = allFields.get(FORECAST);
		field.getDisplayName().setLocaleValue(ResManager.loadKDString("取数配置", "ForecastCalPlanEditPlugin_3",PROJNAME));
		if (STYPE_XSDD.equals(value)) {
            // Process mode "4" is preset only for sales orders, not for the "other" type.
            getModel().setValue("processmode", "4");// 默认公式取数
		}
	} else if (FIXED_SPLIT.equals(value)) {
            basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("预测计划拆分规则","ForecastCalPlanEditPlugin_4",PROJNAME)));
            this.getModel().setValue(SOURCETYPE,"mds_splitcorl");
            // Fixed-ratio split clears and hides predversion; every other type shows it again.
            this.getModel().setValue(PREDVERSION,null);
            this.getView().setVisible(Boolean.FALSE, PREDVERSION);
        }

        // forecast is cleared after any stype change, because its previous value may belong to a
        // different entity than the new sourcetype.
        this.getModel().setValue(FORECAST,null);
        this.getView().updateView(FORECAST);
        int ordinal = this.getModel().getProperty(SOURCETYPE).getOrdinal();
        // The sourcetype change above is marked as not a business change, so the automatic update
        // alone does not count as a user edit of that field.
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Type "0" is not handled here, so its controls keep the captions and visibility from the
        // form layout.
        String type = this.getView().getModel().getDataEntity().getString(STYPE);
        if (STYPE_YCGX.equals(type)) {//预测整合规则定义
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(FORECAST);
            if (basedataEdit != null ) {
                basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("预测整合规则定义","ForecastCalPlanEditPlugin_1",PROJNAME)));
            }
		this.getView().setVisible(Boolean.FALSE, BILLSTATUSCHECKBOX);
        } else if (STYPE_LSXS.equals(type)) {//发货数据
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(FORECAST);
            if (basedataEdit != null ) {
                basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("发货数据","ForecastCalPlanEditPlugin_2",PROJNAME)));
            }
		this.getView().setVisible(Boolean.FALSE, BILLSTATUSCHECKBOX);
	} else if (STYPE_XSDD.equals(type) || STYPE_QT.equals(type)) {// 销售订单|其他
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(FORECAST);
            if (basedataEdit != null ) {
                basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("取数配置","ForecastCalPlanEditPlugin_3",PROJNAME)));
            }
            this.getView().setVisible(Boolean.FALSE, BILLSTATUSCHECKBOX);
        } else if (FIXED_SPLIT.equals(type)) {//固定比例拆分
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(FORECAST);
            if (basedataEdit != null ) {
                basedataEdit.setCaption(new LocaleString(ResManager.loadKDString("预测计划拆分规则","ForecastCalPlanEditPlugin_4",PROJNAME)));
            }
            this.getView().setVisible(Boolean.FALSE, PREDVERSION);
        }
    }
}
