/*
 * Drives the SOP calculation scheme form from the stype code. After binding, the code sets the
 * caption of the sourcename field. When stype changes, it sets sourcetype to the entity that code
 * maps to and clears sourcename. Before the sourcename or predversion selection list opens,
 * beforeF7Select narrows it using the other field's current value, so the two fields constrain
 * each other; registerListener must attach this plugin to both controls for that to happen.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SOPCalcSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String C_PREDVERSION = "predversion";
	private static final String C_SOURCENAME = "sourcename";
	private static final String C_SOURCETYPE = "sourcetype";
	private static final String C_STYPE = "stype";
	private static final String FCCORL = "mds_corl";
	/**
	 * Field path of the group number; selection lists are filtered to group 3 through it.
	 */
	private static final String GTYPE = "group.number";
	/**
	 * stype codes, compared as strings against the stype field; 5 and 6 share a caption, and only
	 * 1, 6 and 7 map to a source type.
	 */
	private static final String FIXED_XQJH = "0";
	private static final String XQJH_GLGX = "1";
	private static final String FIXED_YCBB = "2";
	private static final String FIXED_CJJG = "3";
	private static final String FIXED_LSXS = "4";
	private static final String FIXED_XSDD = "5";
	private static final String FIXED_QT = "6";
	private static final String FIXED_SOP = "7";
	private static final String KEY_SHOWMODE = "showMode";

	/**
	 * 绑定后
	 *
	 * @param e EventObject
	 * @see AbstractFormPlugin
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Picks the caption for sourcename from the stored stype; a code with no branch, including
		// null, keeps the field's existing caption.
		String type = getView().getModel().getDataEntity().getString(C_STYPE);
		BasedataEdit baseEdit = getView().getControl(C_SOURCENAME);
		if (FIXED_XQJH.equals(type)) {
			baseEdit.setCaption(new LocaleString(ResManager.loadKDString("需求计划", "PurCalcsDemandPlanPlugin_0",
					"mmc-mds-formplugin", new Object[0])));
		} else if (XQJH_GLGX.equals(type)) {
			baseEdit.setCaption(new LocaleString(ResManager.loadKDString("计划关联关系", "PurCalcsDemandPlanPlugin_1",
					"mmc-mds-formplugin", new Object[0])));
		} else if (FIXED_YCBB.equals(type)) {
			baseEdit.setCaption(new LocaleString(
					ResManager.loadKDString("预测", "PurCalcsDemandPlanPlugin_2", "mmc-mds-formplugin", new Object[0])));
		} else if (FIXED_CJJG.equals(type)) {
			baseEdit.setCaption(new LocaleString(
					ResManager.loadKDString("预测冲减定义", "PurCalcsDemandPlanPlugin_3", "mmc-mds-formplugin", new Object[0])));
		} else if (FIXED_LSXS.equals(type)) {
			baseEdit.setCaption(new LocaleString(
					ResManager.loadKDString("发货数据", "PurCalcsDemandPlanPlugin_11", "mmc-mds-formplugin", new Object[0])));
		} else if (FIXED_XSDD.equals(type) || FIXED_QT.equals(type)) {
			baseEdit.setCaption(new LocaleString(
					ResManager.loadKDString("取数配置", "PurCalcsDemandPlanPlugin_10", "mmc-mds-formplugin", new Object[0])));
		} else if (FIXED_SOP.equals(type)) {
			baseEdit.setCaption(new LocaleString(
					ResManager.loadKDString("销售与运营计划", "SOPCalcSchemeFormPlugin_1", "mmc-mds-formplugin", new Object[0])));
		}
	}

	/**
	 * 操作后
	 *
	 * @param e AfterDoOperationEventArgs
	 * @see AbstractFormPlugin
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	/**
	 * （Filter事件）
	 *
	 * @param event BeforeF7SelectEvent
	 * @see AbstractFormPlugin
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
		String sname = event.getProperty().getName();
		final String type = (String) getModel().getValue(C_STYPE);
		if (C_SOURCENAME.equals(sname)) {
			List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
			final DynamicObject dest = (DynamicObject) getModel().getValue(C_PREDVERSION);
			// For SOP the source list excludes the record chosen as predversion and keeps group 3
			// only. For code 1 it keeps relation records whose tgtvrnnum is the chosen predversion
			// and opens them through the mds_corl_sop list with showMode set to SOP. With no
			// predversion chosen, only the form switch applies.
			if (FIXED_SOP.equals(type)) {
				if (dest != null) {
					qFilters.add(new QFilter("id", "!=", dest.getPkValue()));
				}
				qFilters.add(new QFilter(GTYPE, "=", "3"));
			} else if (XQJH_GLGX.equals(type)) {
				if (dest != null) {
					qFilters.add(new QFilter("tgtvrnnum", "=", dest.getPkValue()));
				}
				showParam.setBillFormId("mds_corl_sop");
				showParam.setCustomParam(SOPCalcSchemeFormPlugin.KEY_SHOWMODE, "SOP");
			}
		} else if (C_PREDVERSION.equals(sname)) {
			final DynamicObject source = (DynamicObject) getModel().getValue(C_SOURCENAME);
			List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
			// The group 3 filter applies to the predversion list whatever the type.
			qFilters.add(new QFilter(GTYPE, "=", "3"));
			// For SOP the record already chosen as source is excluded. For code 1 the chosen
			// source is loaded as an mds_corl record and the list is limited to its tgtvrnnum, so
			// predversion can only be that relation's target.
			if (FIXED_SOP.equals(type)) {
				if (source != null) {
					qFilters.add(new QFilter("id", "!=", source.getPkValue()));
				}
				qFilters.add(new QFilter(GTYPE, "=", "3"));
			} else if (XQJH_GLGX.equals(type)) {
				if (source != null) {
					final DynamicObject fccorl = BusinessDataServiceHelper.loadSingle(source.getPkValue(), FCCORL);
					qFilters.add(new QFilter("id", "=", fccorl.get("tgtvrnnum.id")));
				}
			}
		}
	}

	/**
	 * 属性值变化
	 *
	 * @param e PropertyChangedArgs
	 * @see AbstractFormPlugin
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if (C_STYPE.equals(propertyName)) {
			String type = (String) e.getChangeSet()[0].getNewValue();
			// Example: code 7 sets sourcetype to mds_vrds, 1 to mds_corl, 6 to
			// mrp_resource_dataconf_rgt, and any other code to null. sourcename is then cleared so
			// a value picked under the previous type does not remain.
			String sourcetype = getSourceType(type);
			getModel().setValue(C_SOURCETYPE, sourcetype);
			getModel().setValue(C_SOURCENAME, null);
		}
	}

	private String getSourceType(String type) {
		if (FIXED_SOP.equals(type)) {
			return "mds_vrds";
		} else if (XQJH_GLGX.equals(type)) {
			return "mds_corl";
		} else if (FIXED_QT.equals(type)) {
			return "mrp_resource_dataconf_rgt";
		}
		return null;
	}

	/**
	 * 注册事件监听器
	 *
	 * @param e EventObject
	 * @see AbstractFormPlugin
	 */
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit bdsource = getView().getControl(C_SOURCENAME);
		bdsource.addBeforeF7SelectListener(this);
		BasedataEdit bdpred = getView().getControl(C_PREDVERSION);
		bdpred.addBeforeF7SelectListener(this);
	}
}
