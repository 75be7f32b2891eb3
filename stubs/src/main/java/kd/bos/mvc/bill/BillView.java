/*
 * Stand-in for the host platform's bill view: a form over one record of its entity, new or
 * loaded from the store, whose save, submit, audit, enable and disable operations change and
 * store the record, whose refresh loads it again, and whose newentryrow and copyentryrow add a
 * row to its first entry. Its toolbar items report to its plugins.
 */
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormMeta;
import kd.bos.host.Operations;
import kd.bos.host.Printer;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    private OperationStatus status;

    public BillView(FormShowParameter param, FormMeta meta) {
        super(param, meta);
        status = param.getStatus();
    }

    @Override
    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject data = pk == null ? null : Store.load(getEntityId(), pk);
        if (data != null) {
            model.setDataEntity(data);
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
            fire(p -> p.afterLoadData(new EventObject(this)));
            fire(p -> p.beforeBindData(new EventObject(this)));
        } else {
            status = OperationStatus.ADDNEW;
            fire(p -> p.createNewData(new BizDataEventArgs(this)));
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }


    /** Shows the stored record of that pk in this view, bound as when opened. */
    public void load(Object pk) {
        ((BillShowParameter) param).setPkId(pk);
        loadData();
        fire(p -> p.afterBindData(new EventObject(this)));
        model.setDataChanged(false);
    }

    @Override
    protected void doOperation(String key, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        String refusal = Operations.refusal(data, key);
        if (refusal != null) {
            result.setSuccess(false);
            showErrorNotification(refusal);
        } else if ("refresh".equals(key) && !Values.isEmptyId(data.getPkValue())) {
            load(data.getPkValue());
        } else if ("newentryrow".equals(key) || "copyentryrow".equals(key)) {
            entryRow("copyentryrow".equals(key));
        } else if (Operations.work(data, key)) {
            result.getSuccessPkIds().add(data.getPkValue());
            model.setDataChanged(false);
            if (status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
        } else if (!Values.isEmptyId(data.getPkValue())) {
            // an operation with no work of its own succeeds on a stored record
            result.getSuccessPkIds().add(data.getPkValue());
        }
    }

    /** A new row at the end of the form's first entry, or a copy of its current row; the row becomes current. */
    private void entryRow(boolean copy) {
        String entry = model.firstEntry();
        DynamicObject current = model.getEntryRowEntity(entry, model.getEntryCurrentRowIndex(entry));
        if (copy && current != null) {
            model.getEntryEntity(entry).add(CloneUtils.copy(current, v -> v, true));
            model.setDataChanged(true);
        } else {
            model.createNewEntryRow(entry);
        }
        model.setEntryCurrentRowIndex(entry, model.getEntryRowCount(entry) - 1);
    }

    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public Map<String, Object> snapshot() {
        Map<String, Object> s = new LinkedHashMap<>(super.snapshot());
        s.put("status", status.name());
        s.put("changed", model.getDataChanged());
        Map<String, Object> values = Printer.record(model.getDataEntity());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof List) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("current", model.getEntryCurrentRowIndex(e.getKey()));
                entry.put("rows", e.getValue());
                s.put(e.getKey(), entry);
            }
        }
        values.values().removeIf(v -> v instanceof List);
        s.put("values", values);
        return s;
    }
}
