/*
 * Maintains a setoff field mapping in which each entry row pairs a target field key of
 * mds_fnreport with a field key of the row's chosen source bill type. Clicking either key cell
 * builds a field tree of the relevant entity, filtered by the type of the field already chosen on
 * the other side, and opens it modally in mds_billfieldselect. closedCallBack uses the callback id
 * to pick the side, then writes the chosen key and its full caption back to the current row.
 * propertyChanged clears dependent names when a key or source type is blanked, and save or submit
 * is cancelled unless every row has both keys and no target key repeats.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.algorithm.util.ResourceFieldUtil;
import kd.mmc.mds.common.entity.SetoffFieldSetConst;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 冲减字段设置表单插件。
 *
 */
public class SetoffFieldSetEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SetoffFieldSetEditPlugin.class);
    /**
     * 字段选择表单标识
     */
    private static final String FORM_ID_FIELD_SELECT = "mds_billfieldselect";

    /**
     * 目标单据表单标识
     */
    private static final String FORM_ID_FN_REPORT = "mds_fnreport";

    /**
     * 选择字段表单参数-树节点JSON序列化字符串标识
     */
    private static final String SELECT_FIELD_PARAM_TREE_NODES = "treenodes";

    /**
     * 回调标识-目标字段选择
     */
    private static final String CALL_BACK_TARGET_SELECT_FIELD = "callBackTargetSelectField";

    /**
     * 回调标识-来源字段选择
     */
    private static final String CALL_BACK_SRC_SELECT_FIELD = "callBackSrcSelectField";

    /**
     * 提交、保存前校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are gated; other operations pass through unvalidated, and
        // cancelling the args stops the operation before it runs.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            if (!validateEntry()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验分录数据
     *
     * @return {@link Boolean}
     */
    private boolean validateEntry() {
        // Rows are checked in order and the method stops at the first failure, so only one tip is
        // shown per attempt; an empty entry passes. Messages use 1-based row numbers, so index 0
        // is reported as row 1.
        int rowCount = getModel().getEntryRowCount("entryentity");
        Set<String> targetFieldKeys = new HashSet<>(16);
        for (int i = 0; i < rowCount; i++) {
            String targetFieldKey = (String) getModel().getValue("targetfieldkey", i);
            String srcFieldKey = (String) getModel().getValue("srcfieldkey", i);
            // 来源单据和目标字段都不能为空，且目标字段不能重复。
            if (StringUtils.isBlank(targetFieldKey)) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("第%s行目标字段标识不能为空。", "SetoffFieldSetEditPlugin_1", "mmc-mds-formplugin"), i + 1));
                return false;
            } else if (StringUtils.isBlank(srcFieldKey)) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("第%s行来源单据字段标识不能为空。", "SetoffFieldSetEditPlugin_2", "mmc-mds-formplugin"), i + 1));
                return false;
            } else if (!targetFieldKeys.add(targetFieldKey)) {
                // Set.add returns false for a key already seen, so if index 1 and index 3 share a
                // key, the failure is reported at row 4. The comparison is exact and
                // case-sensitive.
                getView().showTipNotification(String.format(ResManager
                                .loadKDString("第%1$s行目标字段标识\"%2$s\"重复，请检查。", "SetoffFieldSetEditPlugin_3", "mmc-mds-formplugin"),
                        i + 1, targetFieldKey));
                return false;
            }
        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering click listeners on the two key cells is what routes clicks on them to
        // click().
        addClickListeners("targetfieldkey", "srcfieldkey");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // Each changed row (a fill or paste changes several) is handled with its own row index.
        for (ChangeData change : e.getChangeSet()) {
            int rowIndex = change.getRowIndex();
            if ("sourcetype".equals(propName)) {
                // 如果源单类型清空，来源单据字段要清空
                DynamicObject sourceType = (DynamicObject) getModel().getValue("sourcetype", rowIndex);
                if (sourceType == null) {
                    // Both the source key and its caption are cleared, because the source field tree
                    // is built from the row's source type and a key picked from it has no meaning
                    // without one.
                    getModel().setValue("srcfieldkey", null, rowIndex);
                    getModel().setValue("srcfieldname", null, rowIndex);
                }
            } else if ("targetfieldkey".equals(propName)) {
                // 如果目标字段修改为空，需要同步把名称修改为空
                String targetFieldKey = (String) getModel().getValue("targetfieldkey", rowIndex);
                if (StringUtils.isBlank(targetFieldKey)) {
                    getModel().setValue("targetfieldname", null, rowIndex);
                }
            } else if ("srcfieldkey".equals(propName)) {
                // 如果来源字段修改为空，需要同步把名称修改为空
                String srcFieldKey = (String) getModel().getValue("srcfieldkey", rowIndex);
                if (StringUtils.isBlank(srcFieldKey)) {
                    getModel().setValue("srcfieldname", null, rowIndex);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks are dispatched by control key; clicks on any other control are ignored.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("targetfieldkey".equals(key)) {
            showTargetFieldTree();
        } else if ("srcfieldkey".equals(key)) {
            showSrcFieldTree();
        }
    }

    /**
     * 显示目标字段树形控件
     */
    private void showTargetFieldTree() {
        // Target fields always come from mds_fnreport, and for this side reserved fields are
        // hidden from the tree.
        showFieldTree(FORM_ID_FN_REPORT, CALL_BACK_TARGET_SELECT_FIELD, true);
    }

    /**
     * 显示来源单据字段树形控件
     */
    private void showSrcFieldTree() {
        // 先选择源单类型
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // Works on the entry's current row; without a source type there is no entity to expand, so
        // a tip is shown and no picker opens.
        DynamicObject sourceType = (DynamicObject) getModel().getValue("sourcetype", rowIndex);
        if (sourceType == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“源单类型”。", "SetoffFieldSetEditPlugin_0", "mmc-mds-formplugin"));
            return;
        }
        // The source type's primary key is used directly as the entity number for loading
        // metadata, so it must be a String.
        String sourceTypeId = (String) sourceType.getPkValue();
        showFieldTree(sourceTypeId, CALL_BACK_SRC_SELECT_FIELD, false);
    }

    /**
     * 选择单据字段。
     *
     * @param entityName   要展开字段的单据实体。
     * @param callBackId   展示表单回调id。
     * @param isTargetField 是否为目标字段。
     */
    private void showFieldTree(String entityName, String callBackId, boolean isTargetField) {
        // The tree covers the primary key field and non-physical fields as well as physical ones.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        BillTreeBuildParameter buildTreeParam = new BillTreeBuildParameter(entityType);
        buildTreeParam.setIncludePKField(true);
        buildTreeParam.setOnlyPhysicsField(false);
        // 选目标字段需要根据来源字段类型来过滤 选来源字段需要根据目标字段类型过滤
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        if (isTargetField) {
            DynamicObject sourceType = (DynamicObject) getModel().getValue("sourcetype", rowIndex);
            String srcFieldKey = (String) getModel().getValue("srcfieldkey", rowIndex);
            // 如果来源字段已选，需要过滤掉类型不一致的目标字段。
            if (sourceType != null && StringUtils.isNotBlank(srcFieldKey)) {
                String sourceTypeId = (String) sourceType.getPkValue();
                MainEntityType srcBillMainType = EntityMetadataCache.getDataEntityType(sourceTypeId);
                IDataEntityProperty srcFieldProp = srcBillMainType.findProperty(srcFieldKey);
                if (srcFieldProp != null) {
                    // The chosen source field is passed as the matched property so the built tree
                    // is narrowed by its type; if the key no longer exists on that bill type, no
                    // filter is set.
                    buildTreeParam.setMatchedProperty(srcFieldProp);
                }
            }
        } else {
            String targetFieldKey = (String) getModel().getValue("targetfieldkey", rowIndex);
            // 如果目标字段已选，需要过滤掉类型不一致的来源字段
            if (StringUtils.isNotBlank(targetFieldKey)) {
                // Target keys are looked up on mds_fnreport, the same entity the target tree is
                // built from.
                MainEntityType targetBillMainType = EntityMetadataCache.getDataEntityType(FORM_ID_FN_REPORT);
                IDataEntityProperty targetFieldProp = targetBillMainType.findProperty(targetFieldKey);
                if (targetFieldProp != null) {
                    buildTreeParam.setMatchedProperty(targetFieldProp);
                }
            }
        }
        // The tree travels to the picker as JSON under the treenodes custom parameter, and the
        // callback id tells closedCallBack which side to write back.
        TreeNode treeNode = buildBillTreeNodes(buildTreeParam, isTargetField);
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID_FIELD_SELECT);
        showParameter.getCustomParams().put(SELECT_FIELD_PARAM_TREE_NODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 建立单据字段树节点
     *
     * @param parameter BillTreeBuildParameter，字段树构建参数。
     * @return TreeNode
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, boolean isTargetField) {
        MainEntityType mainType = parameter.getMainType();
        // The root node has an empty id and is disabled so it cannot be picked. Only field nodes
        // whose parent id is billhead are attached under it, so nodes with any other parent id are
        // not in the returned tree.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        billNode.setDisabled(true);
        List<TreeNode> fieldNodeList = BillFieldEntityHelper.buildFldTreeNodes(parameter);
        List<String> logFieldList = fieldNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
        logger.info(String.format("冲减字段设置，解析实体得到树节点：%1$s，字段常量：%2$s", logFieldList, SetoffFieldSetConst.FIXED_FIELDS));
        // 隐藏保留字段
        if (isTargetField) {
            // Each pass removes nodes whose id starts with one reserved prefix, so a prefix qty
            // would drop both qty and qtyplan; nodes with a null id are dropped as well.
            for (String fixedField : SetoffFieldSetConst.FIXED_FIELDS) {
                fieldNodeList = fieldNodeList.stream().filter(v -> {
                    return v.getId() != null && !v.getId().startsWith(fixedField);
                }).collect(Collectors.toList());
            }
        }
        for (TreeNode node : fieldNodeList) {
            String text = node.getText();
            // Appends the key to each label, so text Material with id material becomes
            // Material(material), letting users tell apart fields with equal captions.
            text = text + String.format("(%s)", node.getId());
            node.setText(text);
        }
        for (TreeNode node : fieldNodeList) {
            String parentId = node.getParentid();
            if ("billhead".equals(parentId)) {
                // Reparenting to the root's id keeps each node's parentid consistent with the tree
                // it is added to.
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            }
        }
        return billNode;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // The action id set in showFieldTree decides which side the selection belongs to; other
        // callbacks are ignored.
        if (CALL_BACK_TARGET_SELECT_FIELD.equals(actionId)) {
            writeBackTargetField(returnData);
        } else if (CALL_BACK_SRC_SELECT_FIELD.equals(actionId)) {
            writeBackSrcField(returnData);
        }
    }

    /**
     * 回写目标字段
     *
     * @param returnData 选中的单据字段
     */
    private void writeBackTargetField(Object returnData) {
        // A null return leaves the row unchanged.
        if (returnData == null) {
            return;
        }
        String returnDataStr = (String) returnData;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(FORM_ID_FN_REPORT);
        // The caption is built against mds_fnreport, the entity the target tree was built from.
        String fieldCaption = ResourceFieldUtil.buildPropFullCaption(entityType, returnDataStr);
        // Writes to the entry's current row, which is expected to be the row the picker was opened
        // from.
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        getModel().setValue("targetfieldkey", returnDataStr, rowIndex);
        getModel().setValue("targetfieldname", fieldCaption, rowIndex);
    }

    /**
     * 回写来源字段
     *
     * @param returnData 选中的单据字段
     */
    private void writeBackSrcField(Object returnData) {
        if (returnData == null) {
            return;
        }
        String returnDataStr = (String) returnData;
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject sourceType = (DynamicObject) getModel().getValue("sourcetype", rowIndex);
        // 如果源单未选，不允许回写来源字段。
        if (sourceType == null) {
            logger.info("回写源单字段失败，源单类型为空");
            return;
        }
        // The caption is built against the row's current source type, the same entity its source
        // tree was built from.
        String sourceTypeId = (String) sourceType.getPkValue();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(sourceTypeId);
        String fieldCaption = ResourceFieldUtil.buildPropFullCaption(entityType, returnDataStr);
        getModel().setValue("srcfieldkey", returnDataStr, rowIndex);
        getModel().setValue("srcfieldname", fieldCaption, rowIndex);
    }
}
