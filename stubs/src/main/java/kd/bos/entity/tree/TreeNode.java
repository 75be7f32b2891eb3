/*
 * Stand-in for the host platform's tree node: its parent's id, its id, its text and whether it
 * is shown opened.
 */
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, false);
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
