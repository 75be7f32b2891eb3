/*
 * Stand-in for the host platform's form data model over a DynamicObject of the form's entity.
 * setValue converts the value to the field's kind and fires propertyChanged on the view's
 * plugins only when the value changes.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Values;
import kd.bos.mvc.form.FormView;

public class AbstractFormDataModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The host gives the model its record: a new one or one loaded from the store. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("no field " + name + " on " + type.getName());
    }

    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return type.getProperty(name);
        }
        return ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(name);
    }

    private DynamicObject owner(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return getValue(name, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject owner = owner(name, row);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject owner = owner(name, row);
        if (owner == null) {
            return;
        }
        IDataEntityProperty prop = getProperty(name);
        Object newValue = Values.convert(prop, value);
        Object oldValue = owner.getValues().get(name);
        if (Values.eq(oldValue, newValue) && (oldValue == null) == (newValue == null)) {
            return;
        }
        owner.set(name, newValue);
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(prop,
                new ChangeData[] { new ChangeData(owner, entryOf(name) == null ? 0 : row, oldValue, newValue) });
        view.firePropertyChanged(args);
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
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return data.getDynamicObjectCollection(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    /** New rows with the setter's values, set as they are (no change events); their indexes. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int[] created = new int[values.getRows().size()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = rows.addNew();
            values.getRows().get(i).forEach((k, v) -> row.set(k, Values.convert(row.getDataEntityType().getProperty(k), v)));
            created[i] = rows.size() - 1;
        }
        dataChanged |= created.length > 0;
        return created;
    }

    /** The host keeps the model in its page cache; here the model is the only copy. */
    public void updateCache() {
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        dataChanged |= !rows.isEmpty();
        rows.clear();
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

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry.toLowerCase(), 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry.toLowerCase(), row);
    }
}
