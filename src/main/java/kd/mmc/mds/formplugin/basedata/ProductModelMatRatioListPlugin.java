/*
 * Adds a product-hierarchy tree to a list and narrows the list to the clicked node's branch. After
 * data binding, the tree is rebuilt from audited bd_producthierarchy records, and each node's
 * longnumber is kept both in an instance map and in the page cache. treeNodeClick caches the
 * clicked id before calling the base handler, so nodeClickFilter sees the new node when it builds
 * a longnumber prefix filter. The refresh toolbar button replays a click on the cached node, which
 * rebuilds the filter while keeping the same selection.
 */
package kd.mmc.mds.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 型号物料配比表列表插件
 * <p>
 * 包含：
 * <li>为列表添加产品层级树形结构
 * <li>点击树节点显示相应节点下的列表数据
 */
public class ProductModelMatRatioListPlugin extends StandardTreeListPlugin {

    /**
     * "0" is the root node's id, the parent assigned to top-level hierarchies, and the default
     * focus.
     */
    private static final String TREE_ROOT_ID = "0";

    private static final String TREE_VIEW_KEY = "treeview";

    private static final String PROJNAME = "mmc-mds-formplugin";

    /**
     * Page cache keys are this prefix plus the node id, for example longnumber_123.
     */
    private static final String CACHE_LONGNUMBER_PREFIX = "longnumber_";

    private static final String CACHE_FOCUS_NODE = "focus_node";

    private static final String BTN_REFRESH = "tblrefresh";

    /**
     * 存储节点ID与longnumber的映射关系
     */
    private final Map<String, String> nodeLongnumberMap = new HashMap<>();

    /**
     * 存储所有子节点，用于统一设置展开状态
     */
    private final List<TreeNode> allChildNodes = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar lets itemClick receive the tblrefresh key.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initProductHierarchyTree();
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏树形工具栏的增删改按钮
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_REFRESH.equals(key)) {
            refreshListByCurrentNode();
        }
    }

    /**
     * 根据当前缓存的focus_node刷新列表，保持当前触发节点选中状态
     */
    private void refreshListByCurrentNode() {
        TreeView treeView = this.getView().getControl(TREE_VIEW_KEY);
        if (treeView == null) {
            return;
        }
        // 从当前缓存中获取触发刷新的节点ID
        String focusNodeId = this.getPageCache().get(CACHE_FOCUS_NODE);
        // With no cached focus, the refresh targets the root, which adds no hierarchy filter.
        if (focusNodeId == null) {
            focusNodeId = TREE_ROOT_ID;
        }
        // 用树形控件的点击事件来刷新列表，同时保持树选中节点不变
        treeView.treeNodeClick("", focusNodeId);
    }

    /**
     * 初始化加载产品层级树结构
     * <p>
     * 处理流程：
     * <li>创建根节点并加载到树中
     * <li>查询并加载所有产品层级
     * <li>将节点ID与longnumber映射关系缓存，用于列表过滤
     * <li>设置树初始展开状态（折叠子节点）
     * <li>根据缓存恢复焦点节点，无则选中根节点
     */
    private void initProductHierarchyTree() {
        TreeView treeView = this.getView().getControl(TREE_VIEW_KEY);
        if (treeView == null) {
            return;
        }
        // 创建并添加根节点
        TreeNode rootNode = new TreeNode("", TREE_ROOT_ID, ResManager.loadKDString("全部", "ProductModelMatRatioListPlugin_0", PROJNAME, new Object[0]), true);
        // All existing nodes are removed first, so rebinding does not duplicate nodes.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        // 清空并加载所有子节点
        this.nodeLongnumberMap.clear();
        // Only audited hierarchies are loaded, sorted by longnumber ascending.
        DynamicObjectCollection hierarchies = QueryServiceHelper.query("bd_producthierarchy", "id,number,name,parent.id parentId,longnumber",
                new QFilter[]{new QFilter("status", "=", "C")}, "longnumber asc");
        // With no rows, the tree holds only the root and no focus is set.
        if (hierarchies == null || hierarchies.isEmpty()) {
            return;
        }
        for (DynamicObject hierarchy : hierarchies) {
            String nodeId = hierarchy.get("id").toString();
            String name = hierarchy.getString("name");
            hierarchy.getString("number");
            String longnumber = hierarchy.getString("longnumber");
            Object parentId = hierarchy.get("parentId");
            // A null or "0" parent attaches the node under the root; any other parent id links it
            // to that hierarchy's node.
            String parentNodeId = (parentId != null && !TREE_ROOT_ID.equals(parentId.toString())) ? parentId.toString() : TREE_ROOT_ID;
            TreeNode treeNode = new TreeNode(parentNodeId, nodeId, name, false);
            // 设置节点展开状态为true
            treeNode.setIsOpened(true);
            treeView.addNode(treeNode);
            // 收集所有子节点用于后续统一设置展开状态
            this.allChildNodes.add(treeNode);
            // 缓存节点ID到longnumber的映射，供列表过滤使用
            this.nodeLongnumberMap.put(nodeId, longnumber);
            // 持久化longnumber到页面缓存（跨事件周期存活）
            this.getPageCache().put(CACHE_LONGNUMBER_PREFIX + nodeId, longnumber);
        }
        // 统一设置树初始展开状态为折叠
        for (TreeNode node : this.allChildNodes) {
            // After all nodes are added, each collected node is switched to closed, and the list
            // is then emptied so a later rebuild starts fresh.
            node.setIsOpened(false);
        }
        this.allChildNodes.clear();
        // 展开根节点并设置焦点
        treeView.expand(TREE_ROOT_ID);
        // 尝试从缓存中恢复上次选中的节点ID，若不存在则默认选中根节点
        String prevFocusNodeId = this.getPageCache().get(CACHE_FOCUS_NODE);
        // A cached focus is restored only if that id was reloaded just now; for example, a
        // hierarchy that is no longer audited falls back to the root.
        if (prevFocusNodeId != null && this.nodeLongnumberMap.containsKey(prevFocusNodeId)) {
            treeView.focusNode(new TreeNode("", prevFocusNodeId, ""));
        } else {
            treeView.focusNode(rootNode);
        }
    }

    @Override
    protected QFilter nodeClickFilter() {
        // The base filter is kept and combined with the hierarchy condition.
        QFilter resultFilter = super.nodeClickFilter();
        // 1. 从缓存获取当前触发节点的ID
        String focusNodeId = this.getPageCache().get(CACHE_FOCUS_NODE);
        // 2. 处理「全部」根节点和有效节点
        QFilter filter = null;
        // 若节点ID不为根节点"0"，构建过滤条件
        if (focusNodeId != null && !TREE_ROOT_ID.equals(focusNodeId)) {
            // 从Map获取节点ID对应的longnumber
            String longnumber = this.nodeLongnumberMap.get(focusNodeId);
            // If the instance map lacks the id, for example because this instance has not run
            // initProductHierarchyTree, the page cache copy is used instead.
            if (longnumber == null) {
                // 尝试从页面缓存获取longnumber
                longnumber = this.getPageCache().get(CACHE_LONGNUMBER_PREFIX + focusNodeId);
            }
            // 构建过滤条件：当前节点及其下级节点的数据
            if (longnumber != null) {
                // Example: longnumber 01.02 matches that node itself and descendants such as
                // 01.02.03, but not a sibling such as 01.020.
                filter = new QFilter("productmodel.producthierarchy.longnumber", "=", longnumber)
                        .or(new QFilter("productmodel.producthierarchy.longnumber", "like", longnumber + ".%"));
            }
        }
        // 3. 合并过滤条件
        if (filter != null) {
            // With a null base filter only the prefix filter is returned; for the root or an
            // unknown node the base filter is returned unchanged.
            resultFilter = resultFilter != null ? resultFilter.and(filter) : filter;
        }
        return resultFilter;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = (String) e.getNodeId();
        // The id is cached before the base handler runs so nodeClickFilter reads the clicked node;
        // a null id is stored as the root.
        this.getPageCache().put(CACHE_FOCUS_NODE, nodeId != null ? nodeId : TREE_ROOT_ID);
        super.treeNodeClick(e);
    }
}
