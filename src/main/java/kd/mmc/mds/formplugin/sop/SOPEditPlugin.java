/*
 * Edit plugin for the sales order plan bill, whose entry rows carry a sellable unit
 * (productline_p), a material, a productlinelevel5 reference and quantity fields named qty*. After
 * an import, rows that give only a sellable unit get the default material of its product group and
 * are then replaced by one copy per product group entry, with each quantity split by the entry's
 * ratio percentage and rounded to that entry's unit precision. The F7 pickers for material and
 * productline_p filter each other row by row, and propertyChanged keeps material, sellable unit
 * and productlinelevel5 in step. Lookups go through the mds_productgroup and bd_producthierarchy
 * entities.
 */
package kd.mmc.mds.formplugin.sop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 销售订单计划表编辑插件。
 * 
 */
public class SOPEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Works in three passes: collect the sellable unit ids for one default-material query, fill
     * material on rows that only have a unit and remember those rows, then replace each remembered
     * row with one clone per product group entry, appended after the other rows. A row with neither
     * value, or a remembered row whose unit has no matching product group in the bill's org, aborts
     * with KDBizException.
     */
    public void afterImportData(ImportDataEventArgs e) {

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (entryentity == null || entryentity.isEmpty()) {
            return;
        }
        Iterator<DynamicObject> iterator = entryentity.iterator();
        List<DynamicObject> findGroup = new ArrayList<>(16);
        List<Long> productLineIds = new ArrayList<>(16);

        // 没有组织时不处理
        if (org == null) {
            // Without an org the product group filter cannot be built, so nothing is changed, not
            // even the default material fill.
            return;
        }

        // 查询默认的物料
        Set<Long> productSet = new HashSet<>(16);
        for (DynamicObject row : entryentity) {
            DynamicObject productlineP = row.getDynamicObject("productline_p");
            if (null == productlineP) {
                continue;
            }
            long productlinePId = productlineP.getLong("id");
            productSet.add(productlinePId);
        }
        // One query covers all sellable units; a unit with no default entry has no key, so the
        // get() below yields null and material is set to null.
        Map<Long, Long> materialByProductLine = getMaterialByProductLine(productSet);

        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            // 产成品
            DynamicObject material = entry.getDynamicObject("material");
            // 可售卖单元
            DynamicObject productline_p = entry.getDynamicObject("productline_p");
            if (material == null && productline_p == null) {
                String msg = ResManager.loadKDString("可售卖待单元和物料不能同时为空。", "SOPEditPlugin_0", "mmc-mds-formplugin");
                throw new KDBizException(msg);
            }

            if (material == null && productline_p != null) {
                productLineIds.add(productline_p.getLong("id"));
                findGroup.add(entry);
                productline_p = entry.getDynamicObject("productline_p");
                Long materialId = materialByProductLine.get(productline_p.getLong("id"));
                // Material is set to a bare id rather than a loaded object; the row is already in
                // findGroup, so it is split even when no default was found.
                entry.set("material", materialId);
            }
        }

        // 01.克隆器
        CloneUtils cloneUtils = new CloneUtils(false, true);

        // Product groups are matched with the org's base data filter for mds_productgroup, built
        // once for all rows.
        QFilter orgQFilter = BaseDataServiceHelper.getBaseDataFilter("mds_productgroup", org.getLong("id"));

        for (DynamicObject oldRow : findGroup) {

            // 02.查询产品组
            DynamicObject productGroup = getProductGroup(orgQFilter, oldRow.getLong("productline_p.id"));
            if (productGroup != null) {

                // 产品组明细
                DynamicObjectCollection productGroupEntryentity = productGroup.getDynamicObjectCollection("entryentity");
                if (productGroupEntryentity != null) {

                    // 02.分裂到产品组中
                    List<DynamicObject> addNewList = new ArrayList<>(16);

                    // Entries are sorted by ascending ratio, so the largest share comes last and
                    // takes whatever balance remains in the correction pass below.
                    productGroupEntryentity.sort(Comparator.comparing(o -> o.getBigDecimal("ratio")));

                    for (DynamicObject groupEntry : productGroupEntryentity) {

                        // Each clone starts as a copy of the original row, including its qty
                        // fields, and then receives the entry's material and unit.
                        Object newRowObj = cloneUtils.clone(oldRow);
                        if (newRowObj instanceof DynamicObject) {

                            DynamicObject newRow = (DynamicObject) newRowObj;

                            DynamicObject material = groupEntry.getDynamicObject("material");
                            DynamicObject unit = groupEntry.getDynamicObject("unit");
                            BigDecimal ratio = groupEntry.getBigDecimal("ratio");

                            newRow.set("material", material);
                            newRow.set("baseunit", unit);

                            // 处理精度
                            int precision = unit.getInt("precision");
                            String precisionaccount = unit.getString("precisionaccount");
                            // The unit's precisionaccount picks the rounding: "2" rounds down, "3"
                            // rounds up, and anything else rounds half up.
                            RoundingMode roundingMode = RoundingMode.HALF_UP;
                            if ("2".equals(precisionaccount)) {
                                roundingMode = RoundingMode.DOWN;
                            } else if ("3".equals(precisionaccount)) {
                                roundingMode = RoundingMode.UP;
                            }

                            for (IDataEntityProperty property : newRow.getDynamicObjectType().getProperties()) {
                                String name = property.getName();
                                if (name.startsWith("qty")) {
                                    BigDecimal qty = newRow.getBigDecimal(name);
                                    // Every property whose name starts with qty is treated as a
                                    // quantity and scaled by ratio as a percentage; for example,
                                    // 10 at ratio 33.3 with precision 0, rounding half up, gives
                                    // 3.33 and then 3.
                                    BigDecimal newQty = qty.multiply(ratio).divide(new BigDecimal(100), precision, roundingMode);
                                    newRow.set(name, newQty);
                                }

                            }
                            // 放入集合
                            addNewList.add(newRow);

                        } else {
                            throw new KDBizException("clone error.");
                        }
                    }
                    // 数量精度处理
                    for (IDataEntityProperty property : oldRow.getDynamicObjectType().getProperties()) {
                        String name = property.getName();
                        if (name.startsWith("qty")) {

                            BigDecimal totalQty = oldRow.getBigDecimal(name);

                            // 判断数量正负数
                            boolean isMinus = false;
                            // 0 代表相等
                            int compareTo = BigDecimal.ZERO.compareTo(totalQty);
                            if (compareTo == 0) {
                                continue;
                            } else if (compareTo > 0) {
                                // 负数
                                isMinus = true;
                                totalQty = BigDecimal.ZERO.subtract(totalQty);
                            }

                            // 从总量开始
                            BigDecimal balance = totalQty;
                            // 设置余额
                            for (int i = 0; i < addNewList.size(); i++) {

                                // The clone value is flipped with the same sign as the total so
                                // that it can be compared against the positive balance.
                                BigDecimal newQty = addNewList.get(i).getBigDecimal(name);
                                if (isMinus) {
                                    newQty = BigDecimal.ZERO.subtract(newQty);
                                }

                                // 余额
                                if (BigDecimal.ZERO.compareTo(balance) > 0) {
                                    newQty = BigDecimal.ZERO;
                                } else if (newQty.compareTo(balance) > 0) {
                                    newQty = balance;
                                } else if (i == addNewList.size() - 1) {
                                    // 直接给所有余额
                                    newQty = balance;
                                }
                                // 扣减余额
                                balance = balance.subtract(newQty);

                                if (isMinus) {
                                    newQty = BigDecimal.ZERO.subtract(newQty);
                                }

                                addNewList.get(i).set(name, newQty);
                            }

                        }
                    }
                    // Clones replace the original row and are appended after all existing rows.
                    if (!addNewList.isEmpty()) {
                        entryentity.remove(oldRow);
                    }
                    entryentity.addAll(addNewList);

                }

            } else {
                // A missing product group for the unit in this org stops the whole import
                // handling, with the org and unit numbers in the message.
                String orgNumber = org.getString("number");
                String productlineNumber = oldRow.getString("productline_p.number");
                String msg = ResManager.loadKDString("在组织‘%1$s’下找不到可售卖单元为‘%2$s’的产品组。", "SOPEditPlugin_1", "mmc-mds-formplugin");
                throw new KDBizException(String.format(msg, orgNumber, productlineNumber));
            }
        }

        dataEntity.set("entryentity", entryentity);
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit productline_p = this.getView().getControl("productline_p");
        if (productline_p != null) {
            productline_p.addBeforeF7SelectListener(this);
        }

        BasedataEdit material = this.getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }

        super.registerListener(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if ("material".equals(fieldKey)) {

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

            int index = event.getRow();

            // The material picker in a row is limited to materials whose productline equals that
            // row's sellable unit; without a unit it opens unfiltered rather than being cancelled.
            Object productline_p = this.getModel().getValue("productline_p", index);

            if (productline_p instanceof DynamicObject) {
                QFilter filter = new QFilter("productline", "=", ((DynamicObject) productline_p).getLong("id"));
                qFilters.add(filter);
            }
        } else if ("productline_p".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // 可售卖单元为当前实体主键
            int index = event.getRow();
            // The sellable unit picker is limited to the one id on the row material's productline,
            // when the row has a material.
            Object material = this.getModel().getValue("material", index);

            if (material instanceof DynamicObject) {
                QFilter filter = new QFilter("id", "=", ((DynamicObject) material).getLong("productline.id"));
                qFilters.add(filter);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject row : entryentity) {
            DynamicObject productlineP = row.getDynamicObject("productline_p");
            if (null == productlineP) {
                continue;
            }

            // Each row with a sellable unit costs up to four parent queries plus one load, and
            // productlinelevel5 receives the loaded bd_producthierarchy object for the id found,
            // which is 0 when no fifth level exists.
            Long fifthLevelParent = findFifthLevelParent(productlineP);
            QFilter qProduct = new QFilter("id", "=", fifthLevelParent);
            DynamicObject bdProducthierarchy = BusinessDataServiceHelper.loadSingle("bd_producthierarchy", "parent,id", qProduct.toArray());

            row.set("productlinelevel5", bdProducthierarchy);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Each changed row (a fill or paste changes several) is handled with its own value.
        for (ChangeData change : e.getChangeSet()) {
            Object newValue = change.getNewValue();
            int rowIndex = change.getRowIndex();
            // Clearing material also clears the row's sellable unit.
            if (name.equals("material") && null == newValue) {
                getModel().setValue("productline_p", null, rowIndex);
            }
            if (name.equals("productline_p")) {

                DynamicObject productline_p = (DynamicObject) newValue;
                Object material = getModel().getValue("material", rowIndex);
                // Clearing the unit clears productlinelevel5. Setting a unit fills material with that
                // unit's default only when material is empty, then stores the fifth-level ancestor id,
                // which is 0 when the hierarchy is shorter.
                if (null == productline_p) {

                    getModel().setValue("productlinelevel5", null, rowIndex);
                } else {
                    long productlineId = productline_p.getLong("id");
                    // 更新物料
                    if (null == material) {

                        Set<Long> productSet = new HashSet<>(1);
                        productSet.add(productlineId);
                        Map<Long, Long> materialByProductLine = getMaterialByProductLine(productSet);
                        getModel().setValue("material", materialByProductLine.get(productlineId), rowIndex);

                    }

                    // 根据可售卖单元更新第5层上级
                    Long fifthLevelParent = findFifthLevelParent(productline_p);
                    getModel().setValue("productlinelevel5", fifthLevelParent, rowIndex);
                }
            }
        }
    }

    /**
     * 根据可售卖待单元获取默认物料
     * 
     * @param productLineSet 可售卖待单元ID集合
     * @return {可售卖待单元ID:物料ID}
     */
    private Map<Long, Long> getMaterialByProductLine(Set<Long> productLineSet) {
        // Reads the default entries of the product groups for the given units, one result row per
        // matching entry, so if a group had several default entries, the last one read overwrites
        // the others in the map.
        Map<Long, Long> productMaterialMap = new HashMap<Long, Long>(16);

        QFilter qId = new QFilter("productline.id", "in", productLineSet);
        QFilter qDefault = new QFilter("entryentity.isdefault", "=", true);
        DynamicObjectCollection mdsProductgroup =
            QueryServiceHelper.query("mds_productgroup", "entryentity.material,productline.id", new QFilter[] {qId, qDefault});

        for (DynamicObject bill : mdsProductgroup) {
            Long material = bill.getLong("entryentity.material");
            Long productId = bill.getLong("productline.id");
            productMaterialMap.put(productId, material);
        }

        return productMaterialMap;
    }

    /**
     * 根据可售卖单元查找其第5层上级
     * 
     * @param productLine 可售卖单元
     * @return 第5层上级ID
     */
    public Long findFifthLevelParent(DynamicObject productLine) {
        DynamicObject producthierarchy = productLine.getDynamicObject("producthierarchy");
        if (producthierarchy == null) {
            return 0L;
        }
        Long currentId = producthierarchy.getLong("id");
        int count = 1;
        Long parentId = 0L;

        while (count < 5) {
            parentId = getParentId(currentId);
            if (parentId == null || parentId == 0) {
                break;
            }
            currentId = parentId;
            count++;
        }

        if (count == 5) {
            return currentId;
        }
        return 0L;
    }

    private Long getParentId(Long producthierarchyId) {
        QFilter qProduct = new QFilter("id", "=", producthierarchyId);
        DynamicObject bd_producthierarchy = QueryServiceHelper.queryOne("bd_producthierarchy", "parent,id", qProduct.toArray());
        if (null == bd_producthierarchy) {
            return null;
        }
        // Null means no record has that id; the caller stops climbing on either null or 0.
        return bd_producthierarchy.getLong("parent");
    }

    /**
     * Loads the product group for the unit through the cache, using the org filter, status "C" and
     * enable "1".
     */
    private static DynamicObject getProductGroup(QFilter orgQFilter, Long productlineId) {
        return BusinessDataServiceHelper.loadSingleFromCache("mds_productgroup",
            new QFilter[] {orgQFilter, new QFilter("productline", "=", productlineId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }

}
