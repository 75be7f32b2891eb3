/*
 * Lets the user set a filter condition on each row of the resourceentry entry. Clicking fsset
 * reads the row's resource, looks that id up in mrp_resource_dataconf_rgt to get its source bill,
 * and opens the modal scmc_rpt_colfs form with that entity and the row's stored condition JSON.
 * When that form closes, the returned JSON is parsed as a CRCondition: its description goes into
 * fsset and the raw JSON into datafs_tag. Changing a row's resource clears both fields. Opening
 * and closing both use the entry's current row index, so the result is written to whichever row is
 * current when the dialog closes.
 */
package kd.mmc.mds.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MDSDeliveryQuerySetFormPlugin extends AbstractFormPlugin {

    /**
     * Resource field on the entry row; its id is the key looked up in mrp_resource_dataconf_rgt.
     */
    private static final String RESOURCE = "resource";
    /**
     * Holds the raw condition JSON, which is passed back to the dialog so it can show the existing
     * condition.
     */
    private static final String DATAFS_TAG = "datafs_tag";
    /**
     * Used as the clickable control key, as the field that shows the condition's description, and
     * as the close-callback action id.
     */
    private static final String FSSET = "fsset";
    private static final String KEY_ENTITY = "resourceentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives fsset events.
        this.addClickListeners(FSSET);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        switch(control.getKey()){
            case FSSET:
                clickFsSet(evt);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propname = e.getProperty().getName();
        if (RESOURCE.equals(propname)) {
            changedSrcEntity(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData != null) {
            switch (e.getActionId()) {
                // Matches the action id given to the CloseCallBack in showConditionForm, so only
                // that dialog's return is handled here.
                case FSSET:
                    closedFsSet((String)returnData);
                    break;
            }
        }
    }

    /**
     * 条件设置
     * @param evt
     */
    private void clickFsSet(EventObject evt) {
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex(KEY_ENTITY);
        DynamicObject srcEntity = (DynamicObject) model.getValue(RESOURCE, row);
        // A row with no resource has no source entity to filter on, so nothing opens.
        if (null == srcEntity) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", srcEntity.getLong("id"));
        // Only the source bill number is needed; when no config record exists for this resource,
        // the dialog is not shown.
        DynamicObject mrpResourceDataconfRgt = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "billfieldtransfer.srcbill", qFilter.toArray());
        if (mrpResourceDataconfRgt != null) {
            String conditionJson = (String) model.getValue(DATAFS_TAG, row);
            showConditionForm(mrpResourceDataconfRgt.getString("billfieldtransfer.srcbill"), conditionJson, FSSET);
        }
    }

    private void closedFsSet(String conditionJson) {
        // A blank return leaves the row's existing condition untouched.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            IDataModel model = this.getModel();
            int row = model.getEntryCurrentRowIndex(KEY_ENTITY);
            model.setValue(FSSET, condition.getExprDesc(), row);
            model.setValue(DATAFS_TAG, conditionJson, row);
        }
    }

    private void changedSrcEntity(PropertyChangedArgs e) {
        // Every row in the change set is cleared (a batch fill or paste changes several at once),
        // so a row's old condition never stays paired with a new resource.
        IDataModel model = this.getModel();
        for (ChangeData change : e.getChangeSet()) {
            int idx = change.getRowIndex();
            model.setValue(FSSET, null, idx);
            model.setValue(DATAFS_TAG, null, idx);
        }
    }

    private void showConditionForm(String entity, String conditionJson, String fieldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("scmc_rpt_colfs");
        showParameter.setCustomParam("entity", entity);
        showParameter.setCustomParam("condition", conditionJson);
        // Ties the dialog's close back to closedCallBack with fieldKey as the action id.
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
