/*
 * Stand-in for the host platform's bill list control (key "billlistap" on every list): the rows
 * a person selected in the list view, and refreshing the list.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        ListView view = (ListView) getView();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i : view.getSelected()) {
            rows.add(new ListSelectedRow(view.getRows().get(i).getPkValue()));
        }
        return rows;
    }

    public void refresh() {
        ((ListView) getView()).refresh();
    }
}
