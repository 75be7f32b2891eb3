/*
 * Stand-in for the host platform's tree view: the nodes it holds (the node objects as given, so
 * later changes to them show), the opened and focused nodes, and its node click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private String focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focus = null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void expand(String nodeId) {
        nodes.stream().filter(n -> n.getId().equals(nodeId)).forEach(n -> n.setIsOpened(true));
    }

    public void focusNode(TreeNode node) {
        focus = node.getId();
    }

    /** The node is clicked (by a person or by code): it takes the focus and the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        focus = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    @Override
    public Object seen() {
        List<Object> out = new ArrayList<>();
        for (TreeNode n : nodes) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", n.getId());
            node.put("parent", n.getParentid());
            node.put("text", n.getText());
            node.put("opened", n.getIsOpened());
            out.add(node);
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("focus", focus);
        tree.put("nodes", out);
        return tree;
    }
}
