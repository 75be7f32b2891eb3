/*
 * Stand-in for the host platform's form view. It keeps what a person would see of an open
 * form (values and rows through its model; visible, enabled, must-input and caption per key;
 * notifications; the forms it showed; status and the data-changed flag), builds the controls
 * the metadata names, creates the registered plugins and fires their events in the host's
 * order.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Session;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final FormMeta meta;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Map<String, Object>> states = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> messages = new ArrayList<>();
    private final List<Map<String, Object>> shown = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private IFormView parent;
    private String lookupField;
    private int lookupRow;
    private List<DynamicObject> lookupRows = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter param, FormMeta meta) {
        this.param = param;
        this.meta = meta;
        if (meta != null && FormMeta.get(meta.getEntityNumber()).getJson().containsKey("fields")) {
            model = new AbstractFormDataModel(this, EntityMetadataCache.getDataEntityType(meta.getNumber()));
        }
    }

    public void setParentView(IFormView parent) {
        this.parent = parent;
    }

    /** Builds the controls, creates the plugins and fires the opening events. */
    public void open() {
        if (meta == null) {
            return;
        }
        buildControls();
        for (String name : meta.getPlugins(isList())) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + name, e);
            }
        }
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        loadData();
        fire(p -> p.afterBindData(new EventObject(this)));
        if (model != null) {
            model.setDataChanged(false);
        }
        getControls().stream().filter(c -> c instanceof Toolbar).forEach(bar -> plugins.forEach(bar::addItemClickListener));
    }

    protected boolean isList() {
        return false;
    }

    /** Fills the model; a bill view loads or creates its record. */
    protected void loadData() {
    }

    private void buildControls() {
        if (model != null && !isList()) {
            addFieldControls(model.getDataEntityType());
        }
        for (Map.Entry<String, String> c : meta.getControls(isList()).entrySet()) {
            if (c.getValue().startsWith("item:")) {
                items.put(c.getKey(), c.getValue().substring(5));
            } else {
                addControl(c.getKey(), controlClass(c.getValue()));
            }
        }
    }

    private void addFieldControls(DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addControl(p.getName(), EntryGrid.class);
                addFieldControls(((EntryProp) p).getDynamicCollectionItemPropertyType());
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                addControl(p.getName(), p instanceof BasedataProp ? BasedataEdit.class
                        : "combo".equals(p.getKind()) ? ComboEdit.class : FieldEdit.class);
            }
        }
    }

    private Class<?> controlClass(String type) {
        for (String pkg : new String[] { "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container." }) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    private void addControl(String key, Class<?> type) {
        try {
            Control c = (Control) type.getDeclaredConstructor().newInstance();
            c.init(key, this);
            controls.put(key, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    /** A person clicks a control or a toolbar item; an item bound to an operation runs it. */
    public void click(String key) {
        String toolbar = items.get(key);
        if (toolbar != null) {
            String[] parts = toolbar.split(":");
            Control bar = controls.get(parts[0]);
            if (bar != null && !bar.itemClick(key, parts.length > 1 ? parts[1] : "")) {
                return;
            }
            if (parts.length > 1) {
                invokeOperation(parts[1]);
            }
            return;
        }
        Control c = controls.get(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        c.click();
    }

    /**
     * A person opens the lookup of a reference field (its row becomes the entry's current row): the
     * rows it lists after beforeF7Select and the setFilter of the plugins on the list form the lookup shows.
     */
    public List<DynamicObject> f7(String field, int row) {
        IDataEntityProperty prop = model.getProperty(field);
        String entry = model.entryOf(field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        String entity = ((BasedataProp) prop).getBaseEntityId(model.owner(field, row));
        if (entity == null) {
            throw new IllegalArgumentException("no entity given for " + field);
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(entity);
        lp.setLookUp(true);
        lp.getListFilterParameter().setOrderBy("id");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(field), prop, row, model.getValue(field, row), lp);
        BasedataEdit edit = getControl(field);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        lookupField = field;
        lookupRow = row;
        ListView list = new ListView(lp, FormMeta.get(lp.getBillFormId()));
        list.setParentView(this);
        list.open();
        lookupRows = list.getRows();
        return lookupRows;
    }

    /** The rows the last lookup listed. */
    public List<DynamicObject> lookupRows() {
        return lookupRows;
    }

    /** A person picks a record in the open lookup: the field takes it, then afterF7Select. */
    public void pick(Object pk) {
        model.setValue(lookupField, pk, lookupRow);
        this.<BasedataEdit>getControl(lookupField).afterF7Select();
    }

    /** Runs an operation: before event (a cancel stops it), its work, after event. */
    @Override
    public OperationResult invokeOperation(String key) {
        FormOperate op = "save".equals(key) ? new Save(key) : "submit".equals(key) ? new Submit(key) : new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            messages.add("operation " + key + ": cancelled");
            return null;
        }
        OperationResult result = new OperationResult();
        doOperation(key, result);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
        return result;
    }

    /** Runs an operation with options (this host has no validations for them to skip). */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        return invokeOperation(key);
    }

    /** The work of an operation; a key with none only fires the events. */
    protected void doOperation(String key, OperationResult result) {
    }

    public Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Map<String, Object>> getShown() {
        return shown;
    }

    public Object getReturnData() {
        return returnData;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public java.util.Collection<Control> getControls() {
        return controls.values();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

        };
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    /**
     * The duration is ignored in this stub, while the host platform uses it to set how long the
     * tip stays on screen.
     */
    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    /** The client proxy: the actions sent to the client, kept under "client". */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            return null;
        }
        return (T) new IClientViewProxy() {
            @Override
            public void addAction(String name, Object value) {
                state("client").put(name, value);
            }

            @Override
            public void removeAction(String name) {
                state("client").remove(name);
            }
        };
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state(key).put("enabled", enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state(key).put("visible", visible);
        }
    }

    /** Updating an entry grid binds its rows again. */
    @Override
    public void updateView(String key) {
        // Any key that is not an entry grid is ignored in this stub, while the host platform
        // refreshes the value of whatever control the key names on the client.
        if (controls.get(key) instanceof EntryGrid) {
            ((EntryGrid) controls.get(key)).bindData();
        }
    }

    /**
     * The body is empty in this stub, while the host platform refreshes that row of the control on
     * the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * The body is empty in this stub, while the host platform refreshes the whole form on the
     * client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        state(key).putAll(metadata);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("form", parameter.getFormId());
        entry.put("params", parameter.getCustomParams());
        shown.add(entry);
        Session.get().show(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        Session.get().remove(this);
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null && parent instanceof FormView) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            for (AbstractFormPlugin p : ((FormView) parent).getPlugins()) {
                if (p == cb.getPlugin() || (cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName()))) {
                    p.closedCallBack(e);
                }
            }
        }
    }

    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public String getEntityId() {
        return meta == null ? param.getFormId() : meta.getEntityNumber();
    }

    public String getCaption() {
        if (param.getCaption() != null) {
            return param.getCaption();
        }
        return meta == null ? param.getFormId() : meta.getCaption();
    }

    /** What a person sees, for the runner to print. */
    public Map<String, Object> snapshot() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("form", param.getFormId() != null ? param.getFormId() : meta == null ? null : meta.getNumber());
        s.put("caption", getCaption());
        if (meta == null) {
            s.put("params", param.getCustomParams());
        }
        if (!states.isEmpty()) {
            s.put("controls", states);
        }
        controls.forEach((key, c) -> {
            if (c.seen() != null) {
                s.put(key, c.seen());
            }
        });
        if (!messages.isEmpty()) {
            s.put("messages", messages);
        }
        if (!shown.isEmpty()) {
            s.put("shown", shown);
        }
        return s;
    }
}
