/*
 * Form plugin for the product group bill that ties the header product line to the entry materials
 * and keeps a single default row. It registers itself as the F7 listener for productline and
 * material, so beforeF7Select can narrow each picker by the value already chosen in the other
 * field. propertyChanged clears isdefault on every other row when one row is ticked.
 */
package kd.mmc.mds.formplugin.sop;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ProductGroupFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // The controls are looked up by key and may be absent from a layout, so each is
        // null-checked before this plugin is added as its F7 listener.
        BasedataEdit productline = getView().getControl("productline");
        if (productline != null) {
            productline.addBeforeF7SelectListener(this);
        }

        BasedataEdit material = getView().getControl("material");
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
            // Product line is read without a row index, so it comes from the header; the material
            // picker is limited to materials whose productline id matches it, and with no product
            // line the picker is cancelled and a tip is shown.
            Object productline = this.getModel().getValue("productline");

            if (productline instanceof DynamicObject) {
                QFilter filter = new QFilter("productline", "=", ((DynamicObject) productline).getLong("id"));
                qFilters.add(filter);
            } else {
                event.setCancel(true);// 当返回true时系统将不会弹出对话框
                String msg = ResManager.loadKDString("请先选择可售卖单元。", "ProductGroupFormPlugin_0", "mmc-mds-formplugin");
                this.getView().showTipNotification(msg);// 提示消息给用户
            }
        } else if ("productline".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // 可售卖单元为当前实体主键
            int index = event.getRow();
            // The material of the row being edited narrows the product line picker to the one id
            // stored on that material's productline; with no material the picker is left
            // unfiltered.
            Object material = this.getModel().getValue("material", index);

            if (material instanceof DynamicObject) {
                QFilter filter = new QFilter("id", "=", ((DynamicObject) material).getLong("productline.id"));
                qFilters.add(filter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String name = e.getProperty().getName();

        if (name.equals("isdefault")) {
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            Boolean isDefault = (Boolean) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Only a true value acts: every other row is set to false, so at most one row stays
            // default, and those false writes take no branch here, so they cannot loop.
            if(isDefault){
                for (int index = 0;index<entryentity.size() ;index++){
                    if(rowIndex != index){
                        this.getModel().setValue("isdefault",false,index);
                    }
                }
            }
        }
    }
}
