/*
 * Guards the quota allocation form. On save and on submit it rejects entry rows that repeat a
 * supply organization. On submit it also requires the rows' quota ratios to total exactly 100, and
 * the material to have no saved, enabled quota whose validity period overlaps this one; any
 * failure cancels the operation with an error notice. While editing, propertyChanged clears a
 * duplicate organization as soon as it is picked and keeps the material name in step with the
 * material. The bar_enable and bar_disable items are set from the enable field after binding and
 * again after a successful enable or disable operation, so only the opposite action is clickable.
 */
package kd.mmc.mds.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 配额分配单据的相关操作
 * </p>
 */
public class PurQuotaAllocatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String CO_CREATEORG = "org";
	private static final String CO_USEORG = "useorg";
	private static final String CO_ALLOCATEORG = "allocateorg";
	private static final String ENT_STRUCT_ORG = "bos_org_structure";
	private static final String BILL_ENTRY = "entryentity";
	private static final String ACTION_SUBMIT = "submit";
	private static final String ACTION_SAVE = "save";
	private static final String CO_QUOTAMOD = "quotamod";
	private static final String CO_QUOTATYPE = "quotatype";
	private static final String CO_MATERIAL_NAME = "materialname";
	private static final String CO_MATERIAL = "material";
	private static final String CO_BILLSTATUS = "status";
	private static final String CO_ENABLE = "enable";
	/**
	 * Shared formatter for the overlap error message; SimpleDateFormat keeps mutable state between
	 * calls, so beforeDoOperation uses it only inside a block synchronized on this instance.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	// /视图的字段：启用成功后的显示样式
	private static final String BAR_ENABLE = "bar_enable";
	// /视图的字段：禁用成功后的显示样式
	private static final String BAR_DISABLE = "bar_disable";
	// 操作标识
	private final static String KEY_ENABLE = "enable";
	private final static String KEY_DISABLE = "disable";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin for selection on the allocation organization field; its
		// beforeF7Select handler leaves the selection list unchanged.
		BasedataEdit bd = getView().getControl(CO_ALLOCATEORG);
		bd.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		final FormOperate operate = (FormOperate) e.getSource();
		// The duplicate check runs for both save and submit, and before the submit-only checks, so
		// a repeated organization is reported first. Rows without an organization are skipped, and
		// rows are compared by primary key, so two rows naming the same organization record
		// collide.
		if (ACTION_SUBMIT.equals(operate.getOperateKey()) || ACTION_SAVE.equals(operate.getOperateKey())) {
			final DynamicObjectCollection entryEntity = getModel().getEntryEntity(BILL_ENTRY);
			final Map<Object,Object> orgMap = new HashMap<Object,Object>();
			for(final DynamicObject o:entryEntity) {
				final DynamicObject org = o.getDynamicObject(CO_ALLOCATEORG);
				if(org!=null) {
					if(orgMap.containsKey(org.getPkValue())) {
						getView()
						.showErrorNotification(String.format(
								ResManager.loadKDString("分录中供应组织“%1$s“设置重复。", "PurQuotaAllocatePlugin_0", "mmc-mds-formplugin",
										new Object[0]),
								org.getString("name")));
						e.setCancel(true);
						return;
					}
					orgMap.put(org.getPkValue(),org.getPkValue());
				}
			}
		}
		// Submit-only checks run in order, ratio total first and then period overlap; each one
		// cancels the operation and returns at the first failure.
		if (ACTION_SUBMIT.equals(operate.getOperateKey())) {
			if (!allEntriesCorrect()) {
				getView().showErrorNotification(ResManager.loadKDString("该物料定额的分配比例之和不为100，请检查。", "PurQuotaAllocatePlugin_1",
						"mmc-mds-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			final DynamicObject org = (DynamicObject) getModel().getValue(CO_CREATEORG);
			final DynamicObject material = (DynamicObject) getModel().getValue(CO_MATERIAL);
			final Date effectDate = getModel().getDataEntity().getDate("effectDate");
			final Date loseDate = getModel().getDataEntity().getDate("loseDate");

			if (!uniqueOrgMaterial(org, material, effectDate, loseDate)) {
				// Both dates are formatted inside the lock because the formatter is a field shared
				// by every call on this plugin instance.
				synchronized (sdf) {
					final String effectDateText = sdf.format(effectDate);
					final String loseDateText = sdf.format(loseDate);
					getView().showErrorNotification(
							String.format(
									ResManager.loadKDString("物料“%1$s”在生效日期%2$s和失效日期%3$s之间，已经定义了配额。", "PurQuotaAllocatePlugin_3",
											"mmc-mds-formplugin", new Object[0]),
									material.getString("name"), effectDateText, loseDateText));
				}
				e.setCancel(true);
				return;
			}
		}
		super.beforeDoOperation(e);
	}

	/**
	 * 唯一性校验 
	 * @param effectDate 
	 * @param loseDate 
	 */
	private boolean uniqueOrgMaterial(final DynamicObject org, final DynamicObject material, final Date effectDate, final Date loseDate) {
		// Looks up every mds_quotadata record for the same material whose status is C or B and
		// whose enable flag is 1, reading only their periods; a null material is matched against
		// primary key 0.
		final List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter(CO_MATERIAL, "=", material == null ? 0 : material.getPkValue()));
		filters.add(new QFilter(CO_BILLSTATUS, "=", "C").or(new QFilter(CO_BILLSTATUS, "=", "B")));
		filters.add(new QFilter(CO_ENABLE, "=", "1"));
		final DynamicObjectCollection query = QueryServiceHelper.query("mds_quotadata",
				"effectDate,loseDate", filters.toArray(new QFilter[0]));
		if(query==null || query.isEmpty()) {
			return true;
		}
		for(DynamicObject quota:query) {
			final Date quotaEffectDate = quota.getDate("effectDate");
			final Date quotaLoseDate = quota.getDate("loseDate");
			// Two closed periods overlap when each starts no later than the other ends, with
			// boundaries included. Example: this bill running from day 10 to day 20 against a
			// stored quota from day 20 to day 30 gives 10<=30 and 20>=20, so it conflicts.
			if(effectDate.compareTo(quotaLoseDate)<=0 && loseDate.compareTo(quotaEffectDate)>=0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断分录是否为一百%
	 */
	private boolean allEntriesCorrect() {
		// Adds quotamod over all entry rows. Any total above 100 fails at once. Otherwise the
		// total is truncated toward zero to an integer, which must equal 100: 100.00 passes, 99.99
		// truncates to 99 and fails, and 100.01 fails the first test.
		BigDecimal sum = new BigDecimal("0.00");
		final DynamicObjectCollection entryEntity = getModel().getEntryEntity(BILL_ENTRY);
		for (final DynamicObject o : entryEntity) {
			BigDecimal mod = o.getBigDecimal(CO_QUOTAMOD);
			sum = sum.add(mod);
		}
		final BigDecimal zero = new BigDecimal("0.00");
		if (sum.subtract(new BigDecimal("100.00")).compareTo(zero) > 0) {
			return false;
		}
		return sum.toBigInteger().intValue() == 100;
	}

	@Override
	public void afterBindData(EventObject e) {
		// The enable field is read as a string. 0 means disabled, so only the enable button is
		// usable; any other non-null value leaves only disable usable; null changes neither
		// button.
		final String enable = (String) this.getModel().getValue(CO_ENABLE);
		if (enable != null) {
			// 如果该数据项是禁用的
			if ("0".equals(enable)) {
				this.getView().setEnable(Boolean.TRUE, new String[] { BAR_ENABLE });
				this.getView().setEnable(Boolean.FALSE, new String[] { BAR_DISABLE });
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[] { BAR_ENABLE });
				this.getView().setEnable(Boolean.TRUE, new String[] { BAR_DISABLE });
			}
		}
		super.afterBindData(e);
	}

	/**
	 * 操作后事件
	 *
	 * @param args
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs)
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		// After a successful disable operation the form shows the disabled state, and after a
		// successful enable the enabled state; failed and other operations leave the buttons as
		// they are. The buttons follow the operation key, not a reread of the enable field.
		final String operateKey = args.getOperateKey();
		if (StringUtils.equals(KEY_DISABLE, operateKey) && args.getOperationResult().isSuccess()) {
			this.setViewStyle("0");
		}
		if (StringUtils.equals(KEY_ENABLE, operateKey) && args.getOperationResult().isSuccess()) {
			this.setViewStyle("1");
		}
		super.afterDoOperation(args);
	}

	// 根据是否需要启用\反启用功能设置界面样式
	private void setViewStyle(final String type) {
		// Same mapping as afterBindData: 0 enables bar_enable and disables bar_disable, and any
		// other value does the reverse.
		if ("0".equals(type)) {
			this.getView().setEnable(Boolean.TRUE, new String[] { BAR_ENABLE });
			this.getView().setEnable(Boolean.FALSE, new String[] { BAR_DISABLE });
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { BAR_ENABLE });
			this.getView().setEnable(Boolean.TRUE, new String[] { BAR_DISABLE });
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		final IDataModel dm = getModel();

		// The entry collection already holds the new value when this runs, so the chosen
		// organization counts once for its own row. valid returns false when it also appears on
		// another row, and the row's value is then cleared; each row of a paste is checked.
		if (CO_ALLOCATEORG.equals(name)) {
			final DynamicObjectCollection doc = (DynamicObjectCollection) dm.getValue(BILL_ENTRY);
			for (final ChangeData change : e.getChangeSet()) {
				final DynamicObject org = (DynamicObject) change.getNewValue();
				final int row = change.getRowIndex();
				if (org != null) {
					if (!valid(doc, org)) {
						dm.setValue(CO_ALLOCATEORG, null, row);
					}
				}
			}
		} else if (CO_MATERIAL.equals(name)) {
			final ChangeData cd = e.getChangeSet()[0];
			final Object newValue = cd.getNewValue();
			// The new value is cast to a DynamicObject only when it is non-null and its string
			// form is not 0; otherwise the material name is blanked.
			if (newValue != null && !"0".equals(newValue.toString())) {
				final DynamicObject material = (DynamicObject) newValue;
				getModel().setValue(CO_MATERIAL_NAME, material.get("name"));
			} else {
				getModel().setValue(CO_MATERIAL_NAME, null);
			}
		} else if (CO_QUOTATYPE.equals(name)) {
			// Changing the quota type blanks the material name.
			getModel().setValue(CO_MATERIAL_NAME, null);
		}
	}

	/**
	 * Counts rows whose organization has the same primary key as org; rows with no organization
	 * are ignored. Example: rows A, B, A after picking A on the third row give a count of 2, so
	 * the choice is rejected, while a single match is the row itself.
	 */
	private boolean valid(final DynamicObjectCollection doc, final DynamicObject org) {
		int count = 0;
		for (final DynamicObject row : doc) {
			final DynamicObject rowOrg = row.getDynamicObject(CO_ALLOCATEORG);
			if (rowOrg == null) {
				continue;
			}
			if (Objects.equals(rowOrg.getPkValue(), org.getPkValue())) {
				count++;
			}
		}
		return count <= 1;
	}

	public void beforeImportData(BeforeImportDataEventArgs e) {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		
	}
}
