/*
 * Stand-in for the host platform's field property: a header or entry field with its kind
 * (text, decimal, integer, long, date, boolean, combo, ...), its default value, its display name,
 * its index (ordinal) in its entity type and whether it must be filled in.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final Object defValue;
    private final LocaleString displayName;
    private int ordinal;
    private DynamicObjectType parent;

    public FieldProp(String name, String kind, Object defValue) {
        this.name = name;
        this.kind = kind;
        this.defValue = defValue;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKind() {
        return kind;
    }

    public Object getDefValue() {
        return defValue;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** The metadata gives the field its caption and the type that holds it. */
    public void setMeta(String caption, DynamicObjectType parent) {
        if (caption != null) {
            displayName.setLocaleValue(caption);
        }
        this.parent = parent;
    }

    public void setMustInput(boolean mustInput) {
    }
}
