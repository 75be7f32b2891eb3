/*
 * Configures the split-rule definition form according to a display mode passed in by the opening
 * list. After data binding, mdsInit reads the showMode custom parameter, caches it in the page
 * cache, copies it into corltype, and hides or requires the vrntype field. The F7 lookups for the
 * target and source scheme fields later read that cached mode to filter candidates. Each row's
 * data-range button opens a modal condition form for the row's entity. The returned condition is
 * written back to the row, and changing the entity clears it again.
 */
package kd.mmc.mds.formplugin.basedata.splitcal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FcSplitCorlFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	// 目标预测方案
	private static final String KEY_TGTVRNNUM = "tgtvrnnum";
	// 源预测方案
	private static final String KEY_SRCVRNNUM = "srcvrnnum";
	// 显示模式
	private static final String KEY_SHOWMODE = "showMode";
	// 状态
	private static final String KEY_ENABLE = "enable";
	// 数据状态
	private static final String KEY_STATUS = "status";
	// 编号
	private static final String KEY_NUMBER = "number";
	// 预测
	private static final String KEY_FORECAST = "Forecast";
	// 类型
	private static final String KEY_VRNTYPE = "vrntype";
	// 实体集合
	private static final String KEY_ENTITY = "entryentity";

	/**
	 * Both scheme fields route their lookups to this plugin's beforeF7Select, which tells them
	 * apart by property name; the fsset button is routed to click.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 目标预测方案-》字段新增f7监听器
		BasedataEdit tgtvrnnum = this.getView().getControl(KEY_TGTVRNNUM);
		tgtvrnnum.addBeforeF7SelectListener(this);
		// 源预测方案	增加f7过滤监听事件
		BasedataEdit srcvrnnum = this.getView().getControl(KEY_SRCVRNNUM);
		srcvrnnum.addBeforeF7SelectListener(this);
		this.addClickListeners("fsset");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after binding, so the page cache already holds showMode before the user can open
		// any F7 lookup.
		mdsInit();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "fsset":
				clickFsSet(evt);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		// Null when the form was opened without showMode, because mdsInit then caches nothing;
		// filterTgtVrn falls back to group "1" and filterSrcVrn adds no group filter.
		final String showMode = this.getPageCache().get(KEY_SHOWMODE);
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		// 目标预测方案 f7列表过滤
		if (KEY_TGTVRNNUM.equals(fieldKey)) {
			filterTgtVrn(showMode, showParameter);
		}
		// 源预测方案 增加f7过滤监听事件
		if (KEY_SRCVRNNUM.equals(fieldKey)) {
			// The original value is passed so that the row's own current source scheme is not
			// excluded from its lookup list.
			filterSrcVrn(showMode, showParameter, e.getOriginalValue(), e.getRow());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propname = e.getProperty().getName();
		if (KEY_VRNTYPE.equals(propname)) {
			// Each row of the change set (a fill or paste changes several) has its source scheme
			// cleared.
			for (ChangeData change : e.getChangeSet()) {
				int row = change.getRowIndex();
				DynamicObject srcvrnnum = (DynamicObject) this.getModel().getValue("srcvrnnum", row);
				if (srcvrnnum != null) {
					this.getModel().setValue("srcvrnnum", null, row);
				}
			}
		}
		if ("srcentity".equals(propname)) {
			changedSrcEntity(e);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		if (returnData != null) {
			// The action id is the key given to CloseCallBack in showConditionForm; a dialog
			// closed without return data is ignored above.
			switch (e.getActionId()) {
				case "fsset":
					closedFsSet((String) returnData);
					break;
				default:
					break;
			}
		}
	}

	/** 点击数据范围设置 */
	private void clickFsSet(EventObject evt) {
		IDataModel model = getModel();
		// The condition belongs to whichever entry row currently has focus, and the same row index
		// is used again when the dialog closes.
		int row = model.getEntryCurrentRowIndex(KEY_ENTITY);
		DynamicObject srcEntity = (DynamicObject) model.getValue("srcentity", row);
		if (srcEntity == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“实体对象”。", "FcSplitCorlFormPlugin_0", "mmc-mds-formplugin", new Object[0]));
		} else {
			// The stored JSON, possibly null, is handed back so the condition form can open with
			// the previous condition.
			String conditionJson = (String) model.getValue("datafs_tag", row);
			showConditionForm(srcEntity.getString("id"), conditionJson, "fsset");
		}
	}

	/** 数据范围设置回写 */
	private void closedFsSet(String conditionJson) {
		// A blank result leaves the row's existing condition unchanged.
		if (StringUtils.isNotBlank(conditionJson)) {
			// 反序列化Condition
			CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
			IDataModel model = getModel();
			int row = model.getEntryCurrentRowIndex(KEY_ENTITY);
			// fsset holds the readable expression for display, while datafs_tag keeps the raw JSON
			// that is passed back when the dialog is reopened.
			model.setValue("fsset", condition.getExprDesc(), row);
			model.setValue("datafs_tag", conditionJson, row);
		}
	}

	/** 实体对象改变时，清理数据范围配置 */
	private void changedSrcEntity(PropertyChangedArgs e) {
		IDataModel model = getModel();
		// Both fields are cleared together, on every changed row, so the display text and the
		// stored JSON never describe different conditions.
		for (ChangeData change : e.getChangeSet()) {
			int idx = change.getRowIndex();
			model.setValue("fsset", null, idx);
			model.setValue("datafs_tag", null, idx);
		}
	}

	/** 显示条件表单 */
	private void showConditionForm(String entity, String conditionJson, String fieldKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("scmc_rpt_colfs");
		// 业务实体ID
		showParameter.setCustomParam("entity", entity);
		// 传入已序列化的Condition
		showParameter.setCustomParam("condition", conditionJson);
		// 通过callback传递context
		showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
	
	
	// 源预测方案 f7进行过滤，使用没有被引用的
	private void filterSrcVrn(String showMode, ListShowParameter showParameter, Object original, int rowindex) {

		// Every candidate must have enable = "1" and status = "C".
		QFilter qfilter = new QFilter(KEY_ENABLE, "=", "1").and(KEY_STATUS, "=", "C");
		// 目标预测方案与源预测方案不能相同
		Object tgtnum = getModel().getValue(KEY_TGTVRNNUM);
		if (tgtnum != null) {
			// The target scheme is read from the header, not from an entry row.
			qfilter.and(KEY_NUMBER, "<>", ((DynamicObject)tgtnum).get(KEY_NUMBER));
		}
		// 过滤已选择编号
		DynamicObjectCollection entryRows = getModel().getEntryEntity(KEY_ENTITY);
		List<Object> srcnums = new ArrayList<>();
		for (DynamicObject entryRow : entryRows) {
			DynamicObject srcVrn = entryRow.getDynamicObject(KEY_SRCVRNNUM);
			// Collects distinct source numbers already used on other rows. For example, with rows
			// A, B, A while editing the B row, srcnums becomes [A], so B remains selectable.
			if ((srcVrn != null) && (!srcnums.contains(srcVrn.get(KEY_NUMBER))) && (!srcVrn.equals(original))) {
				srcnums.add(srcVrn.get(KEY_NUMBER));
			}
		}
		if (!srcnums.isEmpty()) {
			qfilter.and(new QFilter(KEY_NUMBER, "not in", srcnums));
		}

		// 按显示模式过滤预测方案组：group=编号为vrntype的方案组
		String vrnType = pickVrnType(showMode, rowindex);
		if (!StringUtils.isBlank(vrnType)) {
			QFilter[] qfilters = { new QFilter("number", "=", vrnType), new QFilter(KEY_ENABLE, "=", "1"),
					new QFilter(KEY_STATUS, "=", "C") };
			// The group whose number equals the type code is looked up; its first id restricts
			// candidates, and if no group matches, no group filter is added.
			DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);
			if (!groups.isEmpty()) {
				qfilter.and("group", "=", groups.get(0).get("id"));
			}
		}
		// Appended to the lookup list's existing filters rather than replacing them.
		showParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	/** 获取预测方案主要分类 */
	private String pickVrnType(String showMode, int rowindex) {
		// 预测
		if (KEY_FORECAST.equals(showMode)) {
			return "0";
		}
		// 需求计划: the edited row's type, or "1" while the row has none
		else if ("MDS".equals(showMode)) {
			String vrnType = (String) this.getModel().getValue(KEY_VRNTYPE, rowindex);
			return StringUtils.isBlank(vrnType) ? "1" : vrnType;
		} else {
			return null;
		}
	}

	/** 目标预测方案 f7进行过滤 */
	private void filterTgtVrn(String showMode, ListShowParameter showParameter) {
		QFilter qfilter = new QFilter(KEY_ENABLE, "=", "1").and(KEY_STATUS, "=", "C");
		// 可过滤已选择编号
		DynamicObjectCollection entryRows = getModel().getEntryEntity(KEY_ENTITY);
		// Unlike the source lookup, every used source number is excluded here with no exception,
		// so a target can never equal any row's source.
		List<Object> srcnums = new ArrayList<>();// 排除重复数据
		for (DynamicObject entryRow : entryRows) {
			DynamicObject srcVrn = entryRow.getDynamicObject(KEY_SRCVRNNUM);
			if (srcVrn != null) {
				if (!srcnums.contains(srcVrn.get(KEY_NUMBER))) {
					srcnums.add(srcVrn.get(KEY_NUMBER));
				}
			}
		}
		if (!srcnums.isEmpty()) {
			qfilter.and(new QFilter(KEY_NUMBER, "not in", srcnums));
		}
		// 按显示模式过滤预测方案组：预测为0，SOP为3，其他为1
		String vrnType = "1";
		if ("Forecast".equals(showMode)) {
			vrnType = "0";
		} else if ("SOP".equals(showMode)) {
			vrnType = "3";
		}
		if (!StringUtils.isBlank(vrnType)) {
			QFilter[] qfilters = { new QFilter("number", "=", vrnType), new QFilter(KEY_ENABLE, "=", "1"),
					new QFilter(KEY_STATUS, "=", "C") };
			DynamicObjectCollection groups =
					QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);
			if (!groups.isEmpty()) {
				qfilter.and("group", "=", groups.get(0).get("id"));
			}
		}
		showParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	/** 参数初始化 */
	private void mdsInit() {
		FormShowParameter p = getView().getFormShowParameter();
		// Without showMode, nothing is cached, corltype stays unset and vrntype keeps its default
		// visibility.
		if ((p == null) || (p.getCustomParam(KEY_SHOWMODE) == null)) {
		} else {
			String showMode = p.getCustomParam(KEY_SHOWMODE);
			// A blank mode shows the timeout error but processing continues, so the blank value is
			// still cached and written to corltype.
			if (StringUtils.isBlank(showMode)) {
				getView().showErrorNotification(
						ResManager.loadKDString("当前表单会话已超时，请重新打开列表后再进入单据。", "FcCorlFormPlugin_1", "mmc-mds-formplugin", new Object[0]));
			}
			if (KEY_FORECAST.equals(showMode)) {
				initForecastShow();
			}
			if ("MDS".equals(showMode)) {
				// In MDS mode, vrntype becomes mandatory; in Forecast mode, it is hidden instead.
				ComboEdit vrntype = this.getView().getControl(KEY_VRNTYPE);
				vrntype.setMustInput(true);
			}

			this.getPageCache().put(KEY_SHOWMODE, showMode);
			this.getModel().setValue("corltype", showMode);
		}
	}

	/** 预测不用展示 */
	private void initForecastShow() {
		this.getView().setVisible(Boolean.FALSE, new String[] { KEY_VRNTYPE });
	}
}
