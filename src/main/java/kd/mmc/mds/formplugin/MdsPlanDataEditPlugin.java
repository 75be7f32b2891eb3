/*
 * Bill plugin for plan data records (mds_mdsplandata) and their per-user child records
 * (mds_mdsplandatamulti), which are linked through fcvrnnum. In view mode, the admin and input
 * update buttons appear only with the matching permission, and they are hidden when billstatus is
 * B. Update actions resolve the child records. They stop if the master or any child holds a
 * modify lock, and otherwise change confirmation status and open the matching form. The "new"
 * operation is cancelled and replaced by opening a blank child form in a new tab. In edit status,
 * the record takes a modify mutex after load and releases it before close. The definespilt action
 * opens a settings form, whose callback saves and runs the settings.
 */
package kd.mmc.mds.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.CalSetingUtils;

public class MdsPlanDataEditPlugin  extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillShowParameter bsp =(BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = bsp.getStatus();
        // Outside view status, both update buttons are always hidden, whatever the permissions.
        if (status.equals(OperationStatus.VIEW)){
            setVisible(bsp,"bar_adminupdate","1GW3227G5+6G");
            setVisible(bsp,"bar_inputupdate","1GW33NF++SX6");
        }else {
            this.getView().setVisible(false,new String[] {"bar_adminupdate"});
            this.getView().setVisible(false,new String[] {"bar_inputupdate"});
        }

        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String billstatus = dynamicObject.getString("billstatus");
        // Runs after the permission check, so status B hides the buttons even for users who hold
        // the permission.
        if(StringUtils.equals(billstatus,"B")){
            this.getView().setVisible(false,new String[]{"bar_adminupdate"});
            this.getView().setVisible(false,new String[]{"bar_inputupdate"});
        }
    }
    //校验是否有菜单权限
    private void setVisible(BillShowParameter bsp,String button,String itemPermission ){

        // Checks the permission item for the current user and org against this form's app and
        // entity.
        int checkPermission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
                RequestContext.get().getOrgId(), bsp.getAppId(),this.getView().getEntityId(), itemPermission);

        // A result of 0 hides the button; any other value shows it.
        if(checkPermission==0){
            this.getView().setVisible(false,new String[] {button});
        }else{
            this.getView().setVisible(true,new String[] {button});
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = billShowParameter.getCustomParams();
        // Set by callers that open this bill with a preselected fcvrnnum; without it, the field
        // keeps its default.
        Object fcvrnnum = customParams.get("fcvrnnum");
        if (fcvrnnum == null) {
            return;
        }
        this.getModel().setValue("fcvrnnum", fcvrnnum);
    }

    public void setBillStatus(BillOperationStatus value) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The old action is removed first, so only one setFormStatus action with the new value
        // reaches the client.
        clientViewProxy.removeAction("setFormStatus");
        clientViewProxy.addAction("setFormStatus", value.getValue());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String  itemkey =   evt.getOperationKey(); //菜单的key
        Long  id =   (Long)this.getModel().getDataEntity().getPkValue();
        switch (itemkey) {
            case "adminupdate":
                // Called before the lock checks because it fills the page cache's fcvrnnum, and
                // for other item keys it returns every child sharing that fcvrnnum.
                List<Object> childPlanDataIds = getChildPlanDataId(id, itemkey, OperationStatus.EDIT);
                List<Object> ids = new ArrayList<>();
                ids.add(id);
                // 主单或从单被他人编辑时不进入修改
                boolean isLocked = checkMutexLocked(itemkey, "mds_mdsplandata", ids, new StringBuilder());
                if (isLocked)
                    return;
                isLocked = checkMutexLocked(itemkey, "mds_mdsplandatamulti", childPlanDataIds, new StringBuilder());
                if (isLocked)
                    return;
                //修改为 管理员确认
                FCPlanDataHelper.changeConfirmationStatus(id,this.getView());
                // The client status switches to edit and the update buttons are hidden before the
                // edit form replaces this one in the current page.
                setBillStatus(BillOperationStatus.EDIT);
                this.getView().setVisible(false,new String[] {"bar_adminupdate"});
                this.getView().setVisible(false,new String[] {"bar_inputupdate"});
                // showform repeats the child lookup, both lock checks and the status change for
                // adminupdate, then opens mds_mdsplandata with this id.
                showform(itemkey, id, OperationStatus.EDIT, ShowType.InCurrentForm);
                break;
            case "inputupdate":
                // Unlike adminupdate, this path does not change the client status or hide buttons
                // here; showform does the lookup and the locking.
                showform(itemkey, id, OperationStatus.EDIT, ShowType.InCurrentForm);
                break;
            case "definespilt":
                String tips =CalSetingUtils.checkData( this.getModel().getDataEntity(true));
                // A non-empty message from checkData stops the action and is shown as a tip.
                if(!tips.isEmpty()){
                    this.getView().showTipNotification(tips);
                    return;
                }
                FormShowParameter showParameter =CalSetingUtils.getShowParamater( this.getModel());
                // The action id "definespilt" routes this form's return to closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, "definespilt"));
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if ("new".equalsIgnoreCase(operate.getOperateKey())) {
            newData(args);
        }
    }

    private void newData(BeforeDoOperationEventArgs args) {
        showform("inputupdate",null,OperationStatus.ADDNEW, ShowType.MainNewTabPage);
        // The standard new operation is cancelled, so only the child-form page opened above
        // appears.
        args.setCancel(true);
    }


    private void showform(String itemkey,Object dataId,OperationStatus operationStatus, ShowType showType) {
        BillShowParameter bsp = new BillShowParameter();
        Map<String, Object> params = new HashMap(1);
        String entityNumber = "mds_mdsplandata";
        // adminupdate opens the master entity, and inputupdate opens the child entity.
        if (itemkey.equals("inputupdate")) {
            entityNumber = "mds_mdsplandatamulti";
        }
        // A null dataId (the new path) skips the child lookup, the locking and the pk, so the form
        // opens with empty custom params.
        if(StringUtils.isNotBlank(dataId)){

            List<Object> childPlanDataIds = getChildPlanDataId(dataId,itemkey,operationStatus);
            StringBuilder errMsg =new StringBuilder();

            // This value was put in the page cache by getChildPlanDataId on the line above; the
            // opened form's afterCreateNewData reads it.
            params.put("fcvrnnum", this.getPageCache().get("fcvrnnum"));
            List<Object> dataIds = new ArrayList<>(1);
            dataIds.add(dataId);
            boolean isLocked = checkMutexLocked(itemkey, "mds_mdsplandata", dataIds,errMsg);
            if(isLocked) {
                    return;
                }
             // The same errMsg builder is reused; a lock on either the master or any child aborts
             // the open.
             isLocked = checkMutexLocked(itemkey, "mds_mdsplandatamulti", childPlanDataIds, errMsg);
            if(isLocked){
                    return;
                }
            //修改为 录入员确认
            FCPlanDataHelper.changeConfirmationStatus(dataId,this.getView());
                 if(itemkey.equals("inputupdate")) {
                     // For inputupdate, the form opens on the first child found. For example, if
                     // the lookup for the current user returns ids [501], pk 501 opens in
                     // mds_mdsplandatamulti.
                     if (childPlanDataIds != null && childPlanDataIds.size() > 0) {
                         bsp.setPkId(childPlanDataIds.get(0));
                     }
                }else if(StringUtils.isNotBlank(dataId)){
                     bsp.setPkId(dataId);
                 }
            }
        // The app id is copied from this view, so the opened form runs under the same app.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        bsp.setAppId(billShowParameter.getAppId());
        bsp.setFormId(entityNumber);
        bsp.getOpenStyle().setShowType(showType);
        bsp.setCustomParams(params);
        bsp.setStatus(operationStatus);
        bsp.setCaption(ResManager.loadKDString("需求计划处理","MdsPlanDataEditPlugin_3", "mmc-mds-formplugin",new Object[0]));
        this.getView().showForm(bsp);
    }


    /**
     * Returns null for a blank id or a missing record. Otherwise it returns the ids of the child
     * records sharing the master's fcvrnnum.
     */
    private List<Object> getChildPlanDataId(Object dataId,String itemkey,OperationStatus operationStatus){
        if(StringUtils.isBlank(dataId)){
            return null;
        }
        List<Object> childPlanDataIds =new ArrayList<>();
        Map<Object,DynamicObject> mdsplandatas;
        mdsplandatas = BusinessDataServiceHelper.loadFromCache("mds_mdsplandata",  "id,fcvrnnum,creator", new QFilter[]{new QFilter("id", "=", dataId)});
        if(mdsplandatas!=null&&mdsplandatas.size()>0){
            Collection<DynamicObject> values = mdsplandatas.values();
            for (DynamicObject mdsplandata: values) {
                DynamicObject fcvrnnum = mdsplandata.getDynamicObject("fcvrnnum");
                // Caches the fcvrnnum pk as a string, which showform later passes on as the
                // fcvrnnum custom param.
                this.getPageCache().put("fcvrnnum",fcvrnnum.getPkValue().toString());

                List<QFilter> qfFilters = new ArrayList<>(1);
                // inputupdate adds a creator filter so only the current user's children are
                // returned. Other keys filter on fcvrnnum alone, which selects every child of that
                // version.
                if("inputupdate".equals(itemkey)){
                    qfFilters = new ArrayList<>(2);
                    qfFilters.add(new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId())));
               }

                qfFilters.add(new QFilter("fcvrnnum","=",fcvrnnum.getPkValue()));
                DynamicObject[] children = BusinessDataServiceHelper.load("mds_mdsplandatamulti", "id", qfFilters.toArray(new QFilter[0]));

                       // For inputupdate with no child for this user, one is created, so the list
                       // always has at least one id. For example, user 1001 with no child yields a
                       // single new id.
                       if(children!=null&&children.length>0||!itemkey.equals("inputupdate")){
                           for (DynamicObject data: children) {
                               Object childPlanDataId = data.getPkValue();
                               childPlanDataIds.add(childPlanDataId);
                           }
                       }else{
                           Object childPlanDataId = FCPlanDataHelper.createChildPlanData(fcvrnnum.getPkValue(),RequestContext.get().getUserId());
                           childPlanDataIds.add(childPlanDataId);
                       }

            }
        }else{
            // Warns the user that no data was found, and the null return makes the lock checks
            // skip the children.
            this.getView().showTipNotification(ResManager.loadKDString("未查询到数据。","MdsPlanDataEditPlugin_4", "mmc-mds-formplugin",new Object[0]));
            return null;
        }
        return childPlanDataIds;
    }




    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            // Holds the modify mutex on this record while it is edited; beforeClosed releases it.
            MutexHelper.require(this.getView(), this.getView().getEntityId(), this.getModel().getDataEntity().getPkValue(), "modify", new StringBuilder());
        }
    }

    private boolean checkMutexLocked(String itemkey,String entityNumber,List<Object> dataIds ,StringBuilder errMsg){
        boolean isLocked = false;
        if(dataIds!=null&&dataIds.size()>0){
            // Returns the existing modify locks on the given ids of entityNumber; an empty or null
            // result means the records are free.
            DynamicObject[] locks = FCPlanDataHelper.getDatasLocks(dataIds,entityNumber,"modify");
            if(locks!=null&&locks.length>0){
                String errInfo = "";
                String handler = "";
              // The role word at the start of the warning depends on the entity: the admin label
              // for the master, and the entry-person label for the child.
              if("mds_mdsplandata".equals(entityNumber)){
                  handler=ResManager.loadKDString("管理员","MdsPlanDataEditPlugin_1", "mmc-mds-formplugin",new Object[0]);
              }else if("mds_mdsplandatamulti".equals(entityNumber)){
                  handler = ResManager.loadKDString("录入人","MdsPlanDataEditPlugin_2", "mmc-mds-formplugin",new Object[0]);
              }
                // Each pass overwrites errInfo, so the message names the holder of the last lock
                // in the array.
                for (DynamicObject lock: locks) {
                    DynamicObject user= lock.getDynamicObject("user");
                    errInfo= String.format(ResManager.loadKDString("%1$s%2$s 正在PC端编辑该记录，请稍后再试或联系系统管理员。","MdsPlanDataEditPlugin_5", "mmc-mds-formplugin",new Object[0]),handler,user.getLocaleString("name").getLocaleValue());
                }
                if(StringUtils.isNotBlank(errInfo)){
                    this.getView().showTipNotification(errInfo,2000);
                    // The warning is shown for 2000 and true is returned; otherwise isLocked stays
                    // false.
                    return true;
                }
            }
        }
        return isLocked;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only edit status took the mutex in afterLoadData, so only edit status releases it, using
        // the same entity id, pk and "modify" key.
        if (OperationStatus.EDIT.equals(status)) {
            //界面关闭时，解锁
            MutexHelper.release(this.getView().getEntityId(), this.getModel().getDataEntity().getPkValue().toString(), "modify");
        }
    }

    //弹出框回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("definespilt".equals(actionId)) {
            Map<String, Object> csettings = (Map)closedCallBackEvent.getReturnData();
            // An empty or missing return, such as a dialog closed without confirming, does
            // nothing.
            if (null != csettings && !csettings.isEmpty()) {
                Integer action = (Integer)csettings.get("op");
                // Only op 0 is handled: it marks "save" in the page cache and saves and runs the
                // settings. Other op values are ignored.
                switch(action) {
                    case 0:
                        this.getPageCache().put("op", "save");
                        this.save(csettings);
                        break;
                }
            } else {
                return;
            }
        }

    }

    private void save(Map<String, Object> csetting) {
        Object billId = csetting.get("id");
        // Loads the record with the returned id, using the type of the entity named by "number",
        // which is taken from a freshly created empty object.
        DynamicObject[] selectedData = BusinessDataServiceHelper.load(new Object[]{billId}, ORM.create().newDynamicObject(csetting.get("number").toString()).getDynamicObjectType());

        // Each loaded record is saved and run with the settings, then the view is refreshed and a
        // success notice is shown.
        for (DynamicObject o : selectedData) {
            CalSetingUtils.saveAndRun(o, csetting);
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "PlanDispatchListPlugin_29", "mmc-mrp-formplugin", new Object[0]));
        }

    }
}
