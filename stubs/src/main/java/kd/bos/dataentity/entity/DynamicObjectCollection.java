/*
 * Stand-in for the host platform's collection of entry rows: rows of one entry type, each
 * numbered by its seq.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The parent argument is ignored in this stub, while the platform's collection keeps it as the
 * owner of its rows.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean addAll(java.util.Collection<? extends DynamicObject> rows) {
        rows.forEach(this::add);
        return !rows.isEmpty();
    }

    @Override
    public boolean add(DynamicObject row) {
        boolean added = super.add(row);
        if (row.getDataEntityType().getProperty("seq") != null) {
            row.set("seq", size());
        }
        return added;
    }
}
