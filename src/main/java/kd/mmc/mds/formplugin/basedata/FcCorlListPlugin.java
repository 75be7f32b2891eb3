/*
 * Configures the integration-configuration list from its showMode custom parameter. preOpenForm
 * sets the caption for Forecast and MDS modes. setFilter limits rows to those whose target version
 * belongs to the mode's enabled, audited version group, using the same mode-to-number mapping as
 * the form plugin. beforeShowBill passes the mode to the bill it opens so the form plugin can set
 * itself up.
 */
package kd.mmc.mds.formplugin.basedata;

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

/**
 * 整合配置列表插件
 *
 */
public class FcCorlListPlugin extends AbstractListPlugin {

	private static final String KEY_SHOWMODE = "showMode";

	// 列表初始化
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		//设置标题
		FormShowParameter formParameter = (FormShowParameter) e.getSource();
		Map<String, Object> customParams = formParameter.getCustomParams();
		// Only Forecast and MDS receive a caption; SOP and other modes keep the default one.
		if (customParams.get(KEY_SHOWMODE) != null) {
			String showMode = (String) customParams.get(KEY_SHOWMODE);
			switch (showMode) {
			case "Forecast":
				formParameter.setCaption(ResManager.loadKDString("预测整合规则定义",
						"FcCorlListPlugin_0", "mmc-mds-formplugin", new Object[0]));
				break;
			case "MDS":
                formParameter.setCaption(ResManager.loadKDString("需求计划整合规则定义",
                        "FcCorlListPlugin_1", "mmc-mds-formplugin", new Object[0]));
				break;
			default:
				break;
			}
		}
	}

	// 过滤目标版本属于已启用、已审核版本类别下版本的数据
	public void setFilter(SetFilterEvent e) {
		// A missing mode falls through to group number "1".
		String showMode = this.getView().getFormShowParameter().getCustomParam(KEY_SHOWMODE);
		// 根据showMode获取版本类别
		String vrnType = "1";
		if ("Forecast".equals(showMode)) {
			vrnType = "0";
		} else if ("SOP".equals(showMode)) {
			vrnType = "3";
		}
		QFilter[] qfilters = { new QFilter("number", "=", vrnType), new QFilter("enable", "=", "1"),
				new QFilter("status", "=", "C") };
		// 版本类别
		DynamicObjectCollection groups = QueryServiceHelper.query("mds_vrdsgroup", "id", qfilters);
		// When no enabled, audited group matches, the method returns before adding a filter,
		// setting the order or calling super.setFilter.
		if (groups.isEmpty()) {
			return;
		}
		// 版本类别下的各个版本
		qfilters = new QFilter[] { new QFilter("group", "=", groups.get(0).get("id")),
				new QFilter("enable", "=", "1"), new QFilter("status", "=", "C") };
		// Collects the numbers of enabled, audited versions in that group; the rows are then kept
		// only if their target version number is in this array.
		DynamicObjectCollection numbers = QueryServiceHelper.query("mds_vrds", "number", qfilters);
		Object[] numberArray=new Object[numbers.size()];
		for(int i=0;i<numbers.size();i++) {
			numberArray[i] =numbers.get(i).get("number");
		}
		// 整合数据中包含版本类别下的版本的数据
		QFilter qfilter = new QFilter("tgtvrnnum.number", "in", numberArray);
		List<QFilter> filters = e.getQFilters();
		filters.add(qfilter);
		e.setQFilters(filters);
		// Rows are ordered newest first.
		e.setOrderBy("createtime desc");
		super.setFilter(e);
	}

	// 双击列表
	public void beforeShowBill(final BeforeShowBillFormEvent e) {
		String showMode = this.getView().getFormShowParameter().getCustomParam(KEY_SHOWMODE);
		// With a blank mode the bill opens without a caption or showMode, so the form plugin's
		// mdsInit skips its setup.
		if (StringUtils.isBlank(showMode)) {
			return;
		}
		switch (showMode) {
		case "Forecast":
			e.getParameter().setCaption(ResManager.loadKDString("预测整合规则定义",
					"FcCorlListPlugin_0", "mmc-mds-formplugin", new Object[0]));
			break;
		case "MDS":
			e.getParameter().setCaption(ResManager.loadKDString("需求计划整合规则定义",
                    "FcCorlListPlugin_1", "mmc-mds-formplugin", new Object[0]));
			break;
		default:
			break;
		}
		// FcCorlFormPlugin.mdsInit reads this value under the same showMode key.
		e.getParameter().getCustomParams().put("showMode", showMode);
	}
}
