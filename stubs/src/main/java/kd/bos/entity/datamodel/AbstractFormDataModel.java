/*
 * Stand-in for the host platform's form data model over a DynamicObject of the form's entity.
 * setValue converts the value to the field's kind and fires propertyChanged on the view's
 * plugins only when the value changes, and not between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.host.Values;
import kd.bos.mvc.form.FormView;

public class AbstractFormDataModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private boolean dataChanged;
    private boolean init;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** The entry a person was last on. */
    private String lastEntry;

    public AbstractFormDataModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) type;
    }

    /** The host gives the model its record: a new one or one loaded from the store. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /**
     * The entry that holds the field (an entry under another entry too), or null for a header field;
     * of a name that several entries hold, the one a person was last on.
     */
    public String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        List<String> holders = new ArrayList<>();
        holders(type, name, holders);
        if (holders.isEmpty()) {
            throw new IllegalArgumentException("no field " + name + " on " + type.getName());
        }
        return holders.contains(lastEntry) ? lastEntry : holders.get(0);
    }

    private static void holders(DynamicObjectType owner, String name, List<String> out) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item.getProperty(name) != null) {
                    out.add(p.getName());
                }
                holders(item, name, out);
            }
        }
    }

    /** The form's first entry. */
    public String firstEntry() {
        return type.getProperties().stream().filter(p -> p instanceof EntryProp).findFirst().orElseThrow().getName();
    }

    /** The entry's rows: the record's, or for an entry under another entry, those of that entry's current row. */
    private DynamicObjectCollection rows(String entry) {
        String parent = entryOf(entry);
        return (parent == null ? data : getEntryRowEntity(parent, getEntryCurrentRowIndex(parent))).getDynamicObjectCollection(entry);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return type.getProperty(name);
        }
        return ((EntryProp) getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(name);
    }

    /** The record that holds the field: the header, or the entry row. */
    public DynamicObject owner(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        return getEntryRowEntity(entry, row);
    }

    /** The row of the field a person is on: the current row of its entry, 0 for a header field. */
    public int currentRow(String name) {
        String entry = entryOf(name);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, currentRow(name));
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject owner = owner(name, row);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, currentRow(name));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(name, value, new int[] { row });
    }

    /** Sets the value on each row (a batch fill or a paste): one change event holds every row that changed. */
    public void setValue(String name, Object value, int[] rows) {
        IDataEntityProperty prop = getProperty(name);
        List<ChangeData> changes = new ArrayList<>();
        for (int row : rows) {
            DynamicObject owner = owner(name, row);
            if (owner == null) {
                continue;
            }
            Object newValue = Values.convert(owner, prop, value);
            Object oldValue = owner.getValues().get(name);
            if (Values.eq(oldValue, newValue) && (oldValue == null) == (newValue == null)) {
                continue;
            }
            owner.set(name, newValue);
            if (owner == data) {
                data.getDataEntityState().setBizChanged(prop.getOrdinal(), true);
            } else {
                dataChanged = true;
            }
            changes.add(new ChangeData(owner, entryOf(name) == null ? 0 : row, oldValue, newValue));
        }
        if (!init && !changes.isEmpty()) {
            view.firePropertyChanged(new PropertyChangedArgs(prop, changes.toArray(new ChangeData[0])));
        }
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    /** Deletes the entry's rows; their cells' colours on the grid go with them. */
    @Override
    public void deleteEntryData(String entry) {
        data.getDynamicObjectCollection(entry).clear();
        view.state(entry).remove("cellColors");
        dataChanged = true;
    }

    /** New rows at the end of the entry, one per row of the setter. */
    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().size() && i < values.length; i++) {
                String field = setter.getFields().get(i);
                row.set(field, Values.convert(rows.getDynamicObjectType().getProperty(field), values[i]));
            }
        }
        dataChanged = true;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            data.getDataEntityState().clear();
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged || data.getDataEntityState().isBizChanged();
    }

    /** The entry's rows become the given rows (the entry named by the rows' type). */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        DynamicObjectCollection entry = data.getDynamicObjectCollection(rows.getDynamicObjectType().getName());
        List<DynamicObject> copy = new ArrayList<>(rows);
        entry.clear();
        copy.forEach(entry::add);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = rows(entry);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }


    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    /** The host keeps the model in its page cache; here the model is the only copy. */
    public void updateCache() {
    }

    /** Removes the rows at those indexes and numbers the rest again. */
    @Override
    public void deleteEntryRows(String entry, int[] indexes) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        java.util.Set<DynamicObject> gone = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (int i : indexes) {
            gone.add(rows.get(i));
        }
        rows.removeIf(gone::contains);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
        dataChanged |= indexes.length > 0;
    }

    /** The grid shows only the rows that match (kept on the view as "shownRows"); no items show all. */
    @Override
    public void filterEntry(String entry, EntryQueryParam param) {
        List<Integer> shown = new ArrayList<>();
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (param.matches(rows.get(i))) {
                shown.add(i);
            }
        }
        if (param.getFilterItems().isEmpty()) {
            view.state(entry).remove("shownRows");
        } else {
            view.state(entry).put("shownRows", shown);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry.toLowerCase(), 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
        lastEntry = entry;
    }
}
