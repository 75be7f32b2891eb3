/*
 * Drives an integration-configuration form whose target and source version fields open filtered
 * lookup lists. After data binding, mdsInit reads the showMode custom parameter, caches it in the
 * page cache and writes it to corltype; beforeF7Select later reads that cached mode to choose a
 * version-group filter. Both lookups hide versions already used as a source in the entry rows, and
 * the source lookup also hides the current target. Changing a row's vrntype clears that row's
 * source version. The enable value decides which of the enable and disable toolbar buttons is
 * active, both after binding and after every operation.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 整合配置表单插件
 *
 */
public class FcCorlFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	// 目标版本
	private static final String KEY_TGTVRNNUM = "tgtvrnnum";
	// 源版本
	private static final String KEY_SRCVRNNUM = "srcvrnnum";
	// 打开模式
	private static final String KEY_SHOWMODE = "showMode";
	private static final String KEY_ENABLE = "enable";
	private static final String KEY_STATUS = "status";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_FORECAST = "Forecast";
	private static final String KEY_VRNTYPE = "vrntype";
	private static final String KEY_ENTITY = "entryentity";

	/**
	 * Runs once the model is filled, so the enable value read by initButton and the custom
	 * parameter read by mdsInit belong to the opened record.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 初始化
		mdsInit();
		//初始化按钮
		initButton();
	}

	/**
	 * Button states are re-evaluated here because an operation can change the enable value.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		initButton();
		super.afterDoOperation(args);
	}
	
	@Override
	public void registerListener(EventObject e) {
		// Both version fields share this plugin as their listener, so beforeF7Select has to branch
		// on the property name.
		super.registerListener(e);
		// 目标版本注册过滤器
		BasedataEdit tgtvrnnum = this.getView().getControl(KEY_TGTVRNNUM);
		tgtvrnnum.addBeforeF7SelectListener(this);
		// 来源版本注册过滤器
		BasedataEdit srcvrnnum = this.getView().getControl(KEY_SRCVRNNUM);
		srcvrnnum.addBeforeF7SelectListener(this);
	}

	/**
	 * 基础资料F7选择监听
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 获取呼出F7事件的字段名
		String fieldKey = e.getProperty().getName();
		// 从缓存中获取来源单据标识showMode
		String showMode = this.getPageCache().get(KEY_SHOWMODE);
		// If no mode was cached, showMode is null: the target filter then falls back to group
		// number "1", and the source filter adds no group condition.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 目标版本
		if (KEY_TGTVRNNUM.equals(fieldKey)) {
			filterTgtVrn(showMode, showParameter);
		}
		// 源版本
		if (KEY_SRCVRNNUM.equals(fieldKey)) {
			// The row index lets pickVrnType read that row's vrntype, and the original value keeps
			// the row's own current selection in its lookup.
			filterSrcVrn(showMode, showParameter, e.getOriginalValue(), e.getRow());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propname = e.getProperty().getName();
		if (KEY_VRNTYPE.equals(propname)) {
			// On each changed row, a source version picked under the old type may not fit the new
			// type's group, so it is cleared.
			for (ChangeData change : e.getChangeSet()) {
				int row = change.getRowIndex();
				DynamicObject srcvrnnum = (DynamicObject) this.getModel().getValue(KEY_SRCVRNNUM, row);
				if (srcvrnnum != null) {
					this.getModel().setValue(KEY_SRCVRNNUM, null, row);
				}
			}
		}
	}

	private void initButton() {
		// "0" enables bar_enable and disables bar_disable, and any other non-null value does the
		// reverse; a null value leaves both buttons untouched.
		String enable = (String)this.getModel().getValue(KEY_ENABLE);
		Boolean trueValue = Boolean.TRUE;
		Boolean falseValue = Boolean.FALSE;
		if (enable != null) {
			if ("0".equals(enable)) {
				this.getView().setEnable(trueValue, new String[] { "bar_enable" });
				this.getView().setEnable(falseValue, new String[] { "bar_disable" });
			} else {
				this.getView().setEnable(falseValue, new String[] { "bar_enable" });
				this.getView().setEnable(trueValue, new String[] { "bar_disable" });
			}
		}
	}
	
	/**
	 * 来源版本过滤
	 * 
	 * @param showMode
	 * @param showParameter
	 * @param original
	 * @param rowindex
	 */
	private void filterSrcVrn(String showMode, ListShowParameter showParameter, Object original, int rowindex) {
		// 已启用 已审核
		QFilter qfilter = new QFilter(KEY_ENABLE, "=", "1").and(KEY_STATUS, "=", "C");
		// 与目标版本不能相同
		Object tgtnum = this.getModel().getValue(KEY_TGTVRNNUM);
		if (tgtnum != null) {
			qfilter.and(KEY_NUMBER, "<>", ((DynamicObject) tgtnum).get(KEY_NUMBER));
		}

		// 当前单据已经选过的版本不予展示
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(KEY_ENTITY);
		List<Object> srcnums = new ArrayList<>();
		for (DynamicObject entryRow : entryRows) {
			DynamicObject srcVrn = entryRow.getDynamicObject(KEY_SRCVRNNUM);
			// Example: rows hold V1 and V2 and row 2 (original V2) is edited, so only V1 is
			// excluded; numbers are deduplicated before the not-in list is built.
			if (srcVrn != null && !srcnums.contains(srcVrn.get(KEY_NUMBER)) && !srcVrn.equals(original)) {
				srcnums.add(srcVrn.get(KEY_NUMBER));
			}
		}
		// The not-in condition is only added when at least one number was collected.
		if (!srcnums.isEmpty()) {
			qfilter.and(KEY_NUMBER, "not in", srcnums);

		}
		// 需求计划、销售计划单据中同版本类别
		String vrnType = pickVrnType(showMode, rowindex);
		// A blank type adds no group restriction, for example an MDS row with no vrntype after its
		// error notification.
		if (!StringUtils.isBlank(vrnType)) {
			// 查询版本类型
			QFilter[] qfilters = new QFilter[] { new QFilter(KEY_NUMBER, "=", vrnType),
					new QFilter(KEY_ENABLE, "=", "1"), new QFilter(KEY_STATUS, "=", "C") };
			// The version group is found by number among enabled, audited groups, and the first
			// match's id is used; if no group matches, the group condition is skipped.
			DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);
			if (!groups.isEmpty()) {
				qfilter.and("group", "=", groups.get(0).get("id"));
			}
		}
		// 合并条件
		showParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	/**
	 * 获取版本类别
	 * 
	 * @param showMode
	 * @param rowindex
	 * @return
	 */
	private String pickVrnType(String showMode, int rowindex) {
		// Forecast mode always yields "0" without reading the row, because vrntype is hidden in
		// that mode.
		if (KEY_FORECAST.equals(showMode)) {
			return "0";
		}
		// In MDS or SOP mode the type comes from the edited row; a blank value raises a
		// notification and is still returned, so the caller skips the group filter.
		if ("MDS".equals(showMode) || "SOP".equals(showMode)) {
			String vrnType = this.getModel().getEntryRowEntity(KEY_ENTITY, rowindex).getString(KEY_VRNTYPE);
			if (StringUtils.isBlank(vrnType)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请选择一个版本类别。", "FcCorlFormPlugin_0", "mmc-mds-formplugin",
								new Object[0]));
			}
			return vrnType;
		}
		// Any other mode, including null, gives no group restriction.
		return null;
	}

	/**
	 * 目标版本过滤
	 * 
	 * @param showMode
	 * @param showParameter
	 */
	private void filterTgtVrn(String showMode, ListShowParameter showParameter) {
		// 可用版本
		QFilter qfilter = new QFilter(KEY_ENABLE, "=", "1").and(KEY_STATUS, "=", "C");
		// 过滤已经选取的版本
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(KEY_ENTITY);
		List<Object> srcnums = new ArrayList<>();
		for (DynamicObject entryRow : entryRows) {
			DynamicObject srcVrn = entryRow.getDynamicObject(KEY_SRCVRNNUM);
			// Unlike the source filter, no original value is spared here, so any version already
			// used as a source in a row never appears as a target.
			if (srcVrn != null && !srcnums.contains(srcVrn.get(KEY_NUMBER))) {
				srcnums.add(srcVrn.get(KEY_NUMBER));
			}
		}
		// 加上上面过滤条件
		if (!srcnums.isEmpty()) {
			qfilter.and(KEY_NUMBER, "not in", srcnums);
		}
		// 根据showMode获取版本类别
		String vrnType = "1";
		if (KEY_FORECAST.equals(showMode)) {
			vrnType = "0";
		} else if ("SOP".equals(showMode)) {
			vrnType = "3";
		}
		if (!StringUtils.isBlank(vrnType)) {
			QFilter[] qfilters = new QFilter[] { new QFilter(KEY_NUMBER, "=", vrnType),
					new QFilter(KEY_ENABLE, "=", "1"), new QFilter(KEY_STATUS, "=", "C") };
			DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);
			if (!groups.isEmpty()) {
				qfilter.and("group", "=", groups.get(0).get("id"));
			}
		}
		// 添加过滤条件
		showParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	/**
	 * 初始化
	 */
	private void mdsInit() {
		FormShowParameter showParam = this.getView().getFormShowParameter();
		// Nothing happens unless the opener passed showMode, as the list plugin's beforeShowBill
		// does.
		if (showParam != null && showParam.getCustomParam(KEY_SHOWMODE) != null) {
			// 获取前台参数
			String showMode = showParam.getCustomParam(KEY_SHOWMODE);
			if (StringUtils.isBlank(showMode)) {
				this.getView().showErrorNotification(ResManager.loadKDString("当前表单会话已超时，请重新打开列表后再进入单据。",
						"FcCorlFormPlugin_1", "mmc-mds-formplugin", new Object[0]));
			}
			// 预测打开
			if (KEY_FORECAST.equals(showMode)) {
				initForecastShow();
			}
			// 需求计划， 销售计划打开
			if ("MDS".equals(showMode) || "SOP".equals(showMode)) {
				// vrntype is required in MDS and SOP modes because pickVrnType reads it per row to
				// find the source version group.
				ComboEdit vrntype = this.getView().getControl(KEY_VRNTYPE);
				vrntype.setMustInput(true);
			}
			// The mode is cached because beforeF7Select runs in a later event and reads it from
			// the page cache, not from the show parameter.
			this.getPageCache().put(KEY_SHOWMODE, showMode);
			// 设置来源
			this.getModel().setValue("corltype", showMode);
		}
	}

	/**
	 * 预测整合
	 */
	private void initForecastShow() {
		// Hides the vrntype field in forecast mode, where the group is fixed.
		this.getView().setVisible(Boolean.FALSE, new String[] { "vrntype" });
	}
}
