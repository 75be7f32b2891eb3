/*
 * Stand-in for the host platform's tree list plugin base: it listens to the list's tree view
 * ("treeview"), lets the tree toolbar be set up after binding, and on a node click reloads the
 * list with the filter nodeClickFilter gives (none by itself).
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    private QFilter treeFilter;

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl("treeview");
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        initTreeToolbar(e);
    }

    public void initTreeToolbar(EventObject e) {
    }

    protected QFilter nodeClickFilter() {
        return null;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeFilter = nodeClickFilter();
        ((ListView) getView()).refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (treeFilter != null) {
            e.getQFilters().add(treeFilter);
        }
    }
}
