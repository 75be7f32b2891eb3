/*
 * Host stand-in: the open forms of one person, the top one last, and the lookup waiting for a
 * pick.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.ScheduleManager;

public final class Session {
    private static Session current = new Session();
    private final List<FormView> views = new ArrayList<>();
    private final ScheduleManager scheduleManager = new ScheduleManager();

    private Session() {
    }

    public static Session get() {
        return current;
    }

    /** A new session over an empty store, as the runner starts. */
    public static Session reset() {
        Store.clear();
        Sql.clear();
        RequestContext.set(new RequestContext(1L, 1L));
        current = new Session();
        return current;
    }

    public ScheduleManager getScheduleManager() {
        return scheduleManager;
    }

    public FormView top() {
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** Opens the form the parameter names, as a child of the parent view (or at the top level). */
    public FormView show(FormShowParameter p, IFormView parent) {
        FormView view;
        if (p instanceof ListShowParameter) {
            String bill = ((ListShowParameter) p).getBillFormId();
            view = new ListView((ListShowParameter) p, FormMeta.get(bill == null ? p.getFormId() : bill));
        } else if (FormMeta.exists(p.getFormId())) {
            view = new BillView(p, FormMeta.get(p.getFormId()));
        } else {
            view = new FormView(p, null);
        }
        view.setParentView(parent);
        views.add(view);
        view.open();
        return view;
    }

    public void remove(FormView view) {
        views.remove(view);
    }
}
