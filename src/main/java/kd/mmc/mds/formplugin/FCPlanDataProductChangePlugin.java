/*
 * Keeps each plan-data entry row's old-product and new-product mapping in step with the row's
 * material, and adds entry filtering and a calculation-settings dialog. On the
 * mds_forecastplandata and mds_plandataadjust forms, beforeBindData loads the mapping for every
 * distinct material in one batch and writes it into the rows through overrideProductChangeField.
 * propertyChanged does the same for each row whose material changes. afterDoOperation
 * filters the entry grid to the selected materials and their old products, clears that filter, or
 * opens a settings form. When the settings form closes, closedCallBack hands its result to save,
 * which loads the bill and runs the settings.
 */
package kd.mmc.mds.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.CalSetingUtils;

public class FCPlanDataProductChangePlugin extends AbstractFormPlugin {
    protected final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
    private String CO_ENTRYENTITY = "entryentity";

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        if ("material".equals(prop.getName())) {
            // Every change in the change set is handled: a batch fill or paste changes several rows
            // at once.
            for (ChangeData data : e.getChangeSet()) {
                DynamicObject material = (DynamicObject) data.getNewValue();
                DynamicObject row = data.getDataEntity();
                if(material != null){
                    //新老品映射，如果物料点的新老品有重新加载相关的数据
                    Object[] values = FCPlanDataHelper.getMaterialChangeInfo(Long.valueOf(material.getLong("id")));
                    // The values array is read by position: prerelease date, old-material list, delist
                    // date, new-material list.
                    overrideProductChangeField(row, values);
                } else {
                    // A cleared material clears the previous material's mapping.
                    overrideProductChangeField(row, new Object[4]);
                }
                // The mapping fields are written straight into the data entity, not through setValue,
                // so the row has to be redrawn explicitly.
                getView().updateView(CO_ENTRYENTITY, data.getRowIndex());
                // configid and planscope are cleared on every material change, including a change to
                // no material.
                getModel().setValue("configid", null, data.getRowIndex());
                getModel().setValue("planscope", null, data.getRowIndex());
            }
        }
    }


    public void beforeBindData(EventObject e) {
        showProductChangeData();
    }



    private void showProductChangeData() {
        // The mapping is only preloaded for the two forms checked below; any other form id skips
        // it.
        String formId = ((BillView)this.getView()).getFormId();
        if("mds_forecastplandata".equals(formId)
                || "mds_plandataadjust".equals(formId)) {
            DynamicObjectCollection colls = getModel().getDataEntity(true).getDynamicObjectCollection(CO_ENTRYENTITY);
            // Duplicate material ids are removed so the helper gets one batch request, and rows
            // sharing a material reuse the same values array.
            List<Long> materialIds = colls.stream().map(o -> o.getLong("material.id")).distinct().collect(Collectors.toList());
            Map<Long, Object[]> materialChangeInfo = FCPlanDataHelper.getMaterialChangeInfo(materialIds);
            for (DynamicObject row : colls) {
                Long materialid = row.getLong("material.id");
                Object[] values = materialChangeInfo.get(materialid);
                // Rows whose material has no entry in the returned map keep whatever mapping they
                // already hold.
                if(values != null) {
                    overrideProductChangeField(row, values);
                }
            }
        }
    }

    /**
     * Each multi-valued collection is cleared before it is refilled, so calling this again
     * replaces the mapping instead of appending to it. A null list leaves that collection empty.
     */
    private void overrideProductChangeField(DynamicObject row, Object[] values){
        //更新标识及新老品赋值：清空、新增赋值
        DynamicObjectCollection oldmaterialColl = row.getDynamicObjectCollection("oldmaterial");
        oldmaterialColl.clear();
        List<DynamicObject> oldmaterialList = (List<DynamicObject>) values[1];
        if (oldmaterialList != null) {
            for (DynamicObject oldmaterial : oldmaterialList) {
                // Each sub-row of the multi-valued field holds the referenced material in
                // fbasedataid.
                oldmaterialColl.addNew().set("fbasedataid", oldmaterial);
            }
        }
        DynamicObjectCollection newmaterialColl = row.getDynamicObjectCollection("newmaterial");
        newmaterialColl.clear();
        List<DynamicObject> newmaterialList = (List<DynamicObject>) values[3];
        if (newmaterialList != null) {
            for (DynamicObject newmaterial : newmaterialList) {
                newmaterialColl.addNew().set("fbasedataid", newmaterial);
            }
        }

        row.set("prereleasedate", values[0]);
        // The collection is set back on its field after the dates, so the entity records the
        // rebuilt value.
        row.set("oldmaterial", oldmaterialColl);
        row.set("predelistdate", values[2]);
        row.set("newmaterial", newmaterialColl);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Nothing happens when the operation has no result or did not succeed.
        if (afterDoOperationEventArgs.getOperationResult() == null)
            return;
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess())
            return;
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("addfilter".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl(CO_ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一条记录。", "FCPlanDataProductChangePlugin_0", "mmc-mds-formplugin"));
                return;
            }
            // 获取所有选中行的物料和老品信息
            List<Long> materialIds = new ArrayList<>(16);
            List<Long> relMaterialIds = new ArrayList<>(16);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", selectRows[i]);
                DynamicObjectCollection oldmaterialColl = (DynamicObjectCollection) this.getModel().getValue("oldmaterial", selectRows[i]);
                if (material != null) {
                    materialIds.add(material.getLong("id"));
                }
                if (oldmaterialColl != null) {
                    for (DynamicObject oldmaterial : oldmaterialColl) {
                        // Old-product ids are collected from the mapping stored on each selected
                        // row, not looked up again.
                        relMaterialIds.add(oldmaterial.getLong("fbasedataid.id"));
                    }
                }
            }
            DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection(CO_ENTRYENTITY);
            //过滤明细，如果已经存在汇总的老品的物料，需要同时选上
            if (!entryentity.stream().anyMatch(o -> relMaterialIds.contains(o.getLong("material.id")))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前物料编码对应的老品无预测。", "FCPlanDataProductChangePlugin_1", "mmc-mds-formplugin"));
                return;
            }
            materialIds.addAll(relMaterialIds);
            // Duplicates are removed, because a material can appear both as a selected row and as
            // another row's old product.
            materialIds = materialIds.stream().distinct().collect(Collectors.toList());
            // 执行分录过滤
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            // The ids are passed to the filter as strings.
            filterItems.add(new EntryFilterItemInfo("material.id", materialIds.stream().map(o -> o+"").collect(Collectors.toList()), "17"));
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(CO_ENTRYENTITY, entryQueryParam);
            this.getView().updateView(CO_ENTRYENTITY);
        } else if ("removefilter".equals(operateKey)) {
            // Applying an empty filter list removes the filter, so every entry row shows again.
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(CO_ENTRYENTITY, entryQueryParam);
            this.getView().updateView(CO_ENTRYENTITY);
        } else if ("definespilt".equals(operateKey)) {//设置计算参数
            // A non-empty message from checkData stops the settings form from opening.
            String tips = CalSetingUtils.checkData(getModel().getDataEntity(true));
            if (!tips.isEmpty()) {
                getView().showTipNotification(tips);
                return;
            }
            FormShowParameter showParameter = CalSetingUtils.getShowParamater(getModel());
            // The action id here must match the one checked in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "definespilt"));
            getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("definespilt".equals(actionId)) {
            // Null or empty return data means the dialog closed without a result, and nothing is
            // saved.
            Map<String, Object> csettings = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null == csettings || csettings.isEmpty())
                return;
            // Only op 0 saves. Any other value is ignored.
            Integer action = (Integer) csettings.get("op");
            switch (action) {
                case 0:
                    // The page cache records the save before it runs.
                    getPageCache().put("op", "save");
                    save(csettings);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the bill whose id is returned by the dialog, as the entity type named by the returned
     * number. Each loaded object is saved and run with the settings, then the view is refreshed
     * and success is shown.
     */
    private void save(Map<String, Object> csetting) {
        Object billId = csetting.get("id");
        // A new empty object is created only to obtain the entity type that the load needs.
        DynamicObject[] selectedData = BusinessDataServiceHelper.load(new Object[]{billId}, ORM.create().newDynamicObject(csetting.get("number").toString()).getDynamicObjectType());
        for (DynamicObject o : selectedData) {
            CalSetingUtils.saveAndRun(o, csetting);
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "PlanDispatchListPlugin_29",  "mmc-mrp-formplugin"));
        }
    }


}
