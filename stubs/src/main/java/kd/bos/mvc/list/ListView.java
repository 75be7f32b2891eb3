/*
 * Stand-in for the host platform's list view: the stored records of a bill form that match
 * the list's filters (after its plugins' setFilter), the selected rows, and the bills it opens
 * (after their beforeShowBill). Other operations act on the selected records. Its toolbar items
 * report to the list plugins; a lookup closed with rows selected returns them.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.FormMeta;
import kd.bos.host.Operations;
import kd.bos.host.Printer;
import kd.bos.host.Query;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private final BillList billList = new BillList();

    public ListView(ListShowParameter param, FormMeta meta) {
        super(param, meta);
        if (param.getBillFormId() == null) {
            param.setBillFormId(meta.getNumber());
        }
        billList.init("billlistap", this);
    }


    /** A lookup closed with rows selected returns them. */
    @Override
    public void close() {
        if (((ListShowParameter) param).isLookUp() && getReturnData() == null && !selected.isEmpty()) {
            returnDataToParent(billList.getSelectedRows());
        }
        super.close();
    }

    /** The bill form whose records the list shows. */
    public String getBillFormId() {
        return meta.getNumber();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return "billlistap".equalsIgnoreCase(key) ? (T) billList : super.getControl(key);
    }

    @Override
    protected boolean isList() {
        return true;
    }

    @Override
    protected void loadData() {
        refresh();
    }

    public void refresh() {
        ListShowParameter lp = (ListShowParameter) param;
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(lp.getListFilterParameter().getQFilters()));
        if (lp.getListFilterParameter().getFilter() != null) {
            e.getQFilters().add(lp.getListFilterParameter().getFilter());
        }
        e.setOrderBy(lp.getListFilterParameter().getOrderBy());
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        rows = Query.load(getEntityId(), e.getQFilters().toArray(new QFilter[0]), e.getOrderBy());
        selected.clear();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<Integer> getSelected() {
        return selected;
    }

    /** Opens the list's bill, new (pk null) or stored, after beforeShowBill. */
    public void showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(meta.getNumber());
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        });
        showForm(p);
    }

    @Override
    protected void doOperation(String key, OperationResult result) {
        if ("new".equals(key) || "modify".equals(key) || "view".equals(key)) {
            showBill("new".equals(key) || selected.isEmpty() ? null : rows.get(selected.get(0)).getPkValue());
            return;
        }
        boolean changed = false;
        for (int i : selected) {
            DynamicObject rec = rows.get(i);
            // an operation with no work of its own succeeds on each selected record
            result.getSuccessPkIds().add(rec.getPkValue());
            changed |= Operations.work(rec, key);
        }
        if (changed || "refresh".equals(key)) {
            refresh();
        }
    }

    @Override
    public Map<String, Object> snapshot() {
        Map<String, Object> s = new LinkedHashMap<>(super.snapshot());
        List<Object> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> r = Printer.record(row);
            r.values().removeIf(v -> v instanceof List);
            out.add(r);
        }
        s.put("rows", out);
        if (!selected.isEmpty()) {
            s.put("selected", selected);
        }
        return s;
    }
}
