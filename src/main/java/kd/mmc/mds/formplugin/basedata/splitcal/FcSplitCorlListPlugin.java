/*
 * Adapts the split-rule list to the same display mode used by the definition form. On opening, the
 * caption is chosen from showMode. The list is then restricted to rules whose target scheme
 * belongs to the scheme group mapped from that mode, newest first. When a rule is opened, the mode
 * is copied into the bill form's parameters, where the form plugin's mdsInit reads it.
 */
package kd.mmc.mds.formplugin.basedata.splitcal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FcSplitCorlListPlugin extends AbstractListPlugin {

	private static final String KEY_SHOWMODE = "showMode";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formParameter = (FormShowParameter) e.getSource();
		Map<String, Object> customParams = formParameter.getCustomParams();
		// Without showMode, the form keeps its default caption; unknown modes, including SOP, do
		// too.
		if (customParams.get(KEY_SHOWMODE) != null) {
			String showMode = (String) customParams.get(KEY_SHOWMODE);
			switch (showMode) {
				case "Forecast":
					formParameter.setCaption(ResManager.loadKDString("预测拆分规则定义", "FcSplitCorlListPlugin_0", "mmc-mds-formplugin", new Object[0]));
					break;
				case "MDS":
					formParameter.setCaption(ResManager.loadKDString("需求计划拆分规则定义","FcSplitCorlListPlugin_1", "mmc-mds-formplugin", new Object[0]));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String showMode = this.getView().getFormShowParameter().getCustomParam(KEY_SHOWMODE);
		// Forecast maps to "0", SOP to "3", and everything else, including a missing mode, to "1".
		String vrnType = "1";// 预测方案主要分类
		if ("Forecast".equals(showMode)) {
			vrnType = "0";
		} else if ("SOP".equals(showMode)) {
			vrnType = "3";
		}

		QFilter qfilter;
		QFilter[] qfilters = { new QFilter("number", "=", vrnType), new QFilter("enable", "=", "1"),
				new QFilter("status", "=", "C") };
		DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);
		// If no enabled group with status "C" matches, the method returns before adding the filter
		// or sort order and before calling super.setFilter.
		if (groups.isEmpty()) {
			return;
		}
		qfilters = new QFilter[] { new QFilter("group", "=", groups.get(0).get("id")),
				new QFilter("enable", "=", "1"), new QFilter("status", "=", "C") };
		// Numbers of the enabled schemes in that group with status "C"; the rule list then keeps
		// only rules whose target scheme number is among them.
		DynamicObjectCollection numbers = QueryServiceHelper.query("mds_vrds", "number", qfilters);
		Object[] numberArray = new Object[numbers.size()];
		for (int i = 0; i < numbers.size(); i++) {
			numberArray[i] = numbers.get(i).get("number");
		}
		qfilter = new QFilter("tgtvrnnum.number", "in", numberArray);

		List<QFilter> filters = e.getQFilters();
		filters.add(qfilter);
		e.setQFilters(filters);
		// Newest rules are listed first.
		e.setOrderBy("createtime desc");
		super.setFilter(e);
	}

	/** 根据显示模式设置单据标题并传递显示模式 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		String showMode = this.getView().getFormShowParameter().getCustomParam(KEY_SHOWMODE);
		// Without a mode, neither the caption nor showMode is passed on, so the opened form's
		// mdsInit does nothing.
		if (StringUtils.isBlank(showMode)) {
			return;
		}
		switch (showMode) {
			case "Forecast":
				e.getParameter().setCaption(ResManager.loadKDString("预测拆分规则定义", "FcSplitCorlListPlugin_0", "mmc-mds-formplugin", new Object[0]));
				break;
			case "MDS":
				e.getParameter().setCaption(ResManager.loadKDString("需求计划拆分规则定义", "FcSplitCorlListPlugin_1", "mmc-mds-formplugin", new Object[0]));
				break;
			default:
				break;
		}
		// 向单据表单传递显示模式
		e.getParameter().getCustomParams().put(KEY_SHOWMODE, showMode);
	}
}
