/*
 * Drives the edit form of a product model material ratio table, keeping derived header fields in
 * step and blocking bad saves. Choosing a product model fills series, family and line by climbing
 * the product hierarchy. The chosen model also filters the material picker and feeds the
 * get-all-materials button, which appends audited, enabled materials. Status, availability and
 * date changes feed calcEffectStatus, which also runs after data is bound. Before save or submit,
 * three checks run in order: no overlapping active period for the same model, no repeated
 * material, and ratios that sum to exactly one.
 */
package kd.mmc.mds.formplugin.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * 型号配比表编辑页面插件
 */
public class ProductModelMatRatioPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Entity searched for other ratio records of the same product model in validateUnique; the
	 * entry and field keys below name the form's own model fields.
	 */
	private static final String FORM_ID = "mds_productmodel_matratio";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String KEY_PRODUCTMODEL = "productmodel";
	private static final String KEY_PRODUCTSERIES = "productseries";
	private static final String KEY_PRODUCTFAMILY = "productfamily";
	private static final String KEY_PRODUCTLINE = "productline";
	private static final String KEY_CREATEORG = "createorg";
	private static final String KEY_EFFECTDATE = "effectdate";
	private static final String KEY_EXPIREDATE = "expiredate";
	private static final String KEY_EFFECTSTATUS = "effectstatus";
	private static final String KEY_AVAILABLESTATUS = "availablestatus";
	private static final String KEY_BILLSTATUS = "billstatus";
	/**
	 * Base data entities queried by id when climbing the product hierarchy and when back-filling
	 * series, family and line.
	 */
	private static final String ENTITY_PRODUCTMODEL = "bd_productmodel";
	private static final String ENTITY_PRODUCTHIERARCHY = "bd_producthierarchy";
	private static final String ENTITY_PRODUCTSERIES = "bd_productseries";
	private static final String ENTITY_PRODUCTFAMILY = "bd_productfamily";
	private static final String ENTITY_PRODUCTLINE = "bd_productline";
	private static final String KEY_PRODUCTHIERARCHY = "producthierarchy";
	private static final String KEY_MATERIAL = "material";
	private static final String KEY_RATIO = "ratio";
	// 生效状态枚举
	private static final String EFFECT_NOT_EFFECTIVE = "noteffective";
	/**
	 * Values written by calcEffectStatus; validateUnique ignores stored records whose status is
	 * the expired value.
	 */
	private static final String EFFECT_EFFECTIVE = "effective";
	private static final String EFFECT_EXPIRED = "expired";
	// 可用状态枚举
	private static final String AVAIL_UNAVAILABLE = "unavailable";
	// 单据状态
	private static final String BILL_STATUS_AUDITED = "C";
	// 工具栏标识
	private static final String BAR_GET_ALL_MATERIALS = "getallmaterials";
	// 项目代码，用于资源字符串
	private static final String PROJNAME = "mmc-mds-formplugin";

	@Override
	public void registerListener(EventObject e) {
		// The grid and the toolbar both report clicks to itemClick, which acts only on the
		// get-all-materials key; the null checks let the plugin run on a layout that lacks either
		// control.
		super.registerListener(e);
		// 注册表格行点击事件监听
		EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
		if (entryGrid != null) {
			entryGrid.addItemClickListener(this);
		}
		// 注册工具栏项目点击事件监听
		addItemClickListeners("advcontoolbarap");
		// 注册物料字段F7事件监听
		BasedataEdit materialEdit = getView().getControl(KEY_MATERIAL);
		if (materialEdit != null) {
			materialEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Narrows the material picker to materials whose own product model equals the header's;
		// with no model chosen the picker stays unfiltered. The cast assumes the F7 opens as a
		// list.
		String fieldKey = e.getProperty().getName();
		// 物料字段：设置过滤条件为当前型号配比表的产品型号
		if (KEY_MATERIAL.equals(fieldKey)) {
			DynamicObject productmodel = (DynamicObject) getModel().getValue(KEY_PRODUCTMODEL);
			if (productmodel != null) {
				QFilter filter = new QFilter(KEY_PRODUCTMODEL + ".id", "=", productmodel.getPkValue());
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				showParameter.getListFilterParameter().getQFilters().add(filter);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// calcEffectStatus writes effectstatus through setValue on every load, so the changed flag
		// is cleared afterwards to keep a freshly opened record from counting as edited.
		super.afterBindData(e);
		// 计算生效状态
		calcEffectStatus();
		// 重置数据已变更标记
		getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Date edits run the range check before recomputing status, so an expiry date that was
		// just cleared is already gone when the status is derived.
		switch (name) {
		// 产品型号变更：反填产品层次信息
		case KEY_PRODUCTMODEL:
			fillProductHierarchy();
			break;
		// 生效日期/失效日期变更：校验日期合理性，计算生效状态
		case KEY_EFFECTDATE:
		case KEY_EXPIREDATE:
			validateDateRange();
			calcEffectStatus();
			break;
		// 可用状态变更：重新计算生效状态
		case KEY_AVAILABLESTATUS:
			calcEffectStatus();
			break;
		default:
			break;
		}
	}

	/**
	 * 校验生效日期和失效日期的合理性
	 * <p>
	 * 当失效日期早于生效日期时，自动清除失效日期并提示用户。
	 */
	private void validateDateRange() {
		// Equal dates pass because before is strict; only an expiry strictly earlier than the
		// effect date is cleared.
		Date effectdate = (Date) getModel().getValue(KEY_EFFECTDATE);
		Date expiredate = (Date) getModel().getValue(KEY_EXPIREDATE);
		// 两个日期都有值时才校验，且失效日期不能早于生效日期
		if (effectdate != null && expiredate != null && expiredate.before(effectdate)) {
			// 失效日期早于生效日期，自动清除并提示
			getModel().setValue(KEY_EXPIREDATE, null);
			getView().showTipNotification(ResManager.loadKDString("失效日期不能小于生效日期。",
					"ProductModelMatRatioPlugin_7", PROJNAME));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 获取全部物料按钮：将产品型号下满足条件的物料赋值到分录中
		if (BAR_GET_ALL_MATERIALS.equals(evt.getItemKey())) {
			getAllMaterials();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// 保存/提交操作前校验
		if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
			// 1. 校验同一产品型号下不存在时间段重叠的数据
			if (!validateUnique()) {
				// The checks stop at the first failure so the user sees one tip at a time;
				// cancelling blocks both save and submit.
				e.setCancel(true);
				return;
			}
			// 2. 校验物料分录不可以存在重复
			if (!validateEntryMaterialNoDuplicate()) {
				e.setCancel(true);
				return;
			}
			// 3. 校验比例之和
			if (!validateRatioSum()) {
				e.setCancel(true);
			}
		}
	}

	/**
	 * 校验同一产品型号下不存在时间范围重叠的配比表数据
	 * <p>
	 * 同一产品型号下有效配比表（状态非"已失效"且可用状态非"禁用"）不允许存在时间范围重叠的数据。
	 * @return true-校验通过，false-校验不通过
	 */
	private boolean validateUnique() {
		DynamicObject productmodel = (DynamicObject) getModel().getValue(KEY_PRODUCTMODEL);
		// Without a product model there is nothing to compare against, so the check passes.
		if (productmodel == null) {
			return true;
		}
		Date effectdate = (Date) getModel().getValue(KEY_EFFECTDATE);
		Date expiredate = (Date) getModel().getValue(KEY_EXPIREDATE);
		// 构建查询条件：同一产品型号 + 有效的配比表状态
		Object pkValue = getModel().getDataEntity().getPkValue();
		QFilter qFilter = new QFilter(KEY_PRODUCTMODEL + ".id", "=", productmodel.getPkValue())
				.and(new QFilter(KEY_EFFECTSTATUS, "!=", EFFECT_EXPIRED))
				.and(new QFilter(KEY_AVAILABLESTATUS, "!=", AVAIL_UNAVAILABLE));
		// 排除当前单据自身
		if (pkValue != null && !"0".equals(pkValue.toString())) {
			// Without this exclusion, re-saving a stored record would find itself and always
			// report an overlap.
			qFilter = qFilter.and(new QFilter("id", "!=", pkValue));
		}
		// 时间重叠判断：已有单据的生效日期 <= 新单据的失效日期 且 (已有单据的失效日期为空 或 已有单据的失效日期 >= 新单据的生效日期)
		if (expiredate != null) {
			// Example: an existing record running day 10 to day 20 and a new one running day 15 to
			// day 30 meet both conditions (10 <= 30 and 20 >= 15), so the save is refused; an
			// existing record ending on day 12 would not match. A missing date on the new record
			// drops its condition, treating that side as open-ended.
			qFilter = qFilter.and(new QFilter(KEY_EFFECTDATE, "<=", expiredate));
		}
		if (effectdate != null) {
			QFilter expireFilter = new QFilter(KEY_EXPIREDATE, "is null", null)
					.or(new QFilter(KEY_EXPIREDATE, ">=", effectdate));
			qFilter = qFilter.and(expireFilter);
		}
		// Only existence matters, so just the id column is fetched, and any single hit fails the
		// check.
		DynamicObjectCollection result = QueryServiceHelper.query(FORM_ID, "id", new QFilter[]{qFilter});
		if (result != null && !result.isEmpty()) {
			String modelName = productmodel.getString("name");
			getView().showTipNotification(String.format(ResManager.loadKDString(
					"产品型号%s存在重复时间段的数据", "ProductModelMatRatioPlugin_0", PROJNAME), modelName));
			return false;
		}
		return true;
	}

	/**
	 * 校验物料分录不允许存在重复物料
	 * @return true-校验通过，false-校验不通过
	 */
	private boolean validateEntryMaterialNoDuplicate() {
		int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
		// Maps each material id to the first row holding it; rows without a material are skipped.
		// Example: the same material on row indexes 0 and 3 gives the tip for rows 1 and 4, since
		// rows are shown one-based.
		Map<Object, Integer> materialRowMap = new HashMap<>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject material = (DynamicObject) getModel().getValue(KEY_MATERIAL, i);
			if (material != null) {
				Object materialId = material.getPkValue();
				if (materialRowMap.containsKey(materialId)) {
					int prevRow = materialRowMap.get(materialId);
					getView().showTipNotification(String.format(ResManager.loadKDString(
							"第%1$s行和第%2$s行重复，请检查", "ProductModelMatRatioPlugin_1", PROJNAME),
							prevRow + 1, i + 1));
					return false;
				}
				materialRowMap.put(materialId, i);
			}
		}
		return true;
	}

	/**
	 * 校验配比比例之和是否为1
	 * <p>
	 * 型号配比表编辑页面 所有分录配比比例之和为1
	 * @return true-校验通过，false-校验不通过
	 */
	private boolean validateRatioSum() {
		int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
		// An empty entry passes. Blank ratios add nothing, and compareTo ignores scale, so 0.30 +
		// 0.70 equals 1 and passes while 0.3 + 0.6 fails.
		if (rowCount == 0) {
			return true;
		}
		BigDecimal totalRatio = BigDecimal.ZERO;
		for (int i = 0; i < rowCount; i++) {
			BigDecimal ratio = (BigDecimal) getModel().getValue(KEY_RATIO, i);
			if (ratio != null) {
				totalRatio = totalRatio.add(ratio);
			}
		}
		// 比例之和必须等于 1
		if (totalRatio.compareTo(BigDecimal.ONE) != 0) {
			getView().showTipNotification(ResManager.loadKDString(
					"当前总比例不为1，请检查", "ProductModelMatRatioPlugin_2", PROJNAME));
			return false;
		}
		return true;
	}

	/**
	 * 反填产品层次信息
	 * <p>
	 * 根据产品型号找到对应的产品层次，然后向上查找其上级层次，在这些层次下查询产品系列、产品族、产品线，
	 * 并赋值到对应的F7字段上。最多向上查找20层，防止死循环。
	 */
	private void fillProductHierarchy() {
		DynamicObject productmodel = (DynamicObject) getModel().getValue(KEY_PRODUCTMODEL);
		// 产品型号为空，清空所有产品层次字段
		if (productmodel == null) {
			getModel().setValue(KEY_PRODUCTSERIES, null);
			getModel().setValue(KEY_PRODUCTFAMILY, null);
			getModel().setValue(KEY_PRODUCTLINE, null);
			return;
		}
		// 获取产品型号对应的产品层次ID
		Long hierarchyId = getProductModelHierarchyId(productmodel.getPkValue());
		// If the model has no hierarchy, the series, family and line already on the form are left
		// as they are rather than cleared.
		if (hierarchyId == null || hierarchyId == 0L) {
			return;
		}
		// 从产品层次开始，向上收集自身及上级层次，最多20层防止死循环
		Set<Long> hierarchyIds = collectHierarchyAndAncestors(hierarchyId);
		if (hierarchyIds.isEmpty()) {
			return;
		}
		// 在收集到的层次范围内，查询各产品层次维度的实体
		getModel().setValue(KEY_PRODUCTSERIES, queryProductByHierarchy(ENTITY_PRODUCTSERIES, hierarchyIds));
		getModel().setValue(KEY_PRODUCTFAMILY, queryProductByHierarchy(ENTITY_PRODUCTFAMILY, hierarchyIds));
		getModel().setValue(KEY_PRODUCTLINE, queryProductByHierarchy(ENTITY_PRODUCTLINE, hierarchyIds));
	}

	/**
	 * 获取产品型号对应的产品层次ID
	 */
	private Long getProductModelHierarchyId(Object productModelId) {
		DynamicObject model = QueryServiceHelper.queryOne(ENTITY_PRODUCTMODEL,
				"producthierarchy", new QFilter[]{new QFilter("id", "=", productModelId)});
		if (model == null) {
			return null;
		}
		// Reads the hierarchy reference of the model row as an id.
		return model.getLong(KEY_PRODUCTHIERARCHY);
	}

	/**
	 * 从产品层次ID开始，向上收集自身及所有上级层次ID，最多20层防止死循环
	 * @param hierarchyId 起始产品层次ID
	 * @return 自身及上级产品层次ID集合
	 */
	private Set<Long> collectHierarchyAndAncestors(Long hierarchyId) {
		Set<Long> ids = new HashSet<>();
		// 最多向上查找20层，防止死循环
		int maxDepth = 20;
		Long currentId = hierarchyId;
		// Example: A with parent B, and B with parent 0, yields {A, B}. A zero or null parent ends
		// the climb, a repeated id ends it on a cycle, and the counter caps the walk at 20
		// queries.
		while (currentId != null && currentId != 0L && maxDepth-- > 0) {
			if (!ids.add(currentId)) {
				// 已经处理过该层次，说明存在循环引用，直接退出
				break;
			}
			// 向上查找父级层次
			DynamicObject node = QueryServiceHelper.queryOne(ENTITY_PRODUCTHIERARCHY,
					"parent", new QFilter[]{new QFilter("id", "=", currentId)});
			if (node == null) {
				break;
			}
			currentId = node.getLong("parent");
		}
		return ids;
	}

	/**
	 * 从收集到的层次范围内，查询实体ID
	 * @param entityName    目标实体标识，如 bd_productseries
	 * @param hierarchyIds  产品层次ID集合
	 * @return 匹配的实体ID，未找到返回null
	 */
	private Object queryProductByHierarchy(String entityName, Set<Long> hierarchyIds) {
		DynamicObjectCollection coll = QueryServiceHelper.query(entityName,
				"id", new QFilter[]{new QFilter(KEY_PRODUCTHIERARCHY, "in", hierarchyIds)});
		if (coll != null && !coll.isEmpty()) {
			// An id rather than an object is returned and is set straight onto the base data
			// field.
			return coll.get(0).get("id");
		}
		return null;
	}

	/**
	 * 获取产品型号下的全部物料并赋值到分录
	 * <p>
	 * 默认获取所选产品型号下物料"产品型号"等于所选产品型号的物料；
	 * 审核状态为"已审核"；
	 * 可用状态为"启用"。
	 * 跳过分录中已存在的物料，避免重复添加。
	 */
	private void getAllMaterials() {
		DynamicObject productmodel = (DynamicObject) getModel().getValue(KEY_PRODUCTMODEL);
		if (productmodel == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择产品型号",
					"ProductModelMatRatioPlugin_3", PROJNAME));
			return;
		}
		// 构建查询条件：产品型号=所选产品型号 + 审核状态=已审核 + 可用状态=启用(1)
		QFilter qFilter = new QFilter(KEY_PRODUCTMODEL + ".id", "=", productmodel.getPkValue())
				.and(new QFilter("status", "=", BILL_STATUS_AUDITED))
				.and(new QFilter("enable", "=", "1"));
		// Only the id of each material is later used to fill rows.
		DynamicObjectCollection materials = QueryServiceHelper.query("bd_material",
				"id,number,name", new QFilter[]{qFilter});
		if (materials == null || materials.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("未找到符合条件的物料",
					"ProductModelMatRatioPlugin_4", PROJNAME));
			return;
		}
		// 获取分录中已存在的物料ID集合，用于去重
		Set<Object> existingMaterialIds = new HashSet<>();
		// Existing materials are collected first so repeated clicks append only new ones; repeats
		// among rows already present are left for the save check.
		int existingRowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
		for (int i = 0; i < existingRowCount; i++) {
			DynamicObject mat = (DynamicObject) getModel().getValue(KEY_MATERIAL, i);
			if (mat != null) {
				existingMaterialIds.add(mat.getPkValue());
			}
		}
		// 新增分录行并赋值（跳过已存在的物料）
		int addedCount = 0;
		for (DynamicObject mat : materials) {
			Object matId = mat.get("id");
			if (existingMaterialIds.contains(matId)) {
				continue;
			}
			// Only the material is set on each new row; ratios are left for the user to enter.
			int rowIndex = getModel().createNewEntryRow(ENTRY_ENTITY);
			getModel().setValue(KEY_MATERIAL, matId, rowIndex);
			addedCount++;
		}
		if (addedCount > 0) {
			// The grid is refreshed once after all rows are added, and the tip reports how many
			// were appended.
			getView().updateView(ENTRY_ENTITY);
			getView().showTipNotification(
					String.format(ResManager.loadKDString("已新增%s条物料", "ProductModelMatRatioPlugin_5", PROJNAME), addedCount));
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("所有物料均已在分录中", "ProductModelMatRatioPlugin_6", PROJNAME));
		}
	}

	/**
	 * 根据单据状态、可用状态、生效日期、失效日期计算生效状态
	 * <p>
	 * 生效状态规则：
	 * - 单据状态不为"已审核"或可用状态为"禁用" → 未生效
	 * - 单据状态为"已审核" 且可用状态为"启用" 且 当前日期 > 失效日期 → 已失效
	 * - 单据状态为"已审核" 且可用状态为"启用" 且 生效日期不为空且当前日期 >= 生效日期 → 生效
	 * - 其他情况 → 未生效
	 */
	private void calcEffectStatus() {
		String billstatus = (String) getModel().getValue(KEY_BILLSTATUS);
		String availablestatus = (String) getModel().getValue(KEY_AVAILABLESTATUS);
		Date effectdate = (Date) getModel().getValue(KEY_EFFECTDATE);
		Date expiredate = (Date) getModel().getValue(KEY_EXPIREDATE);
		boolean isAudited = BILL_STATUS_AUDITED.equals(billstatus);
		// Any available status other than the unavailable value counts as available, including an
		// empty one.
		boolean isAvailable = !AVAIL_UNAVAILABLE.equals(availablestatus);
		// 单据状态不为"已审核"或可用状态为"禁用" → 未生效
		if (!isAudited || !isAvailable) {
			getModel().setValue(KEY_EFFECTSTATUS, EFFECT_NOT_EFFECTIVE);
			return;
		}
		Date today = new Date();
		// 当前日期 > 失效日期 → 已失效 (by day, so the expiry day itself is still valid)
		if (expiredate != null && CalcuColumns.compare(today, expiredate) > 0) {
			getModel().setValue(KEY_EFFECTSTATUS, EFFECT_EXPIRED);
		} else if (effectdate != null && !today.before(effectdate)) {
			getModel().setValue(KEY_EFFECTSTATUS, EFFECT_EFFECTIVE);
		} else {
			// 其他情况（生效日期为空或当前日期 < 生效日期）→ 未生效
			getModel().setValue(KEY_EFFECTSTATUS, EFFECT_NOT_EFFECTIVE);
		}
	}

}
