/*
 * Stand-in for the host platform's field property: a header or entry field with its kind
 * (text, decimal, integer, long, date, boolean, combo, ...) and its default value.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private int ordinal = -1;
    private final String kind;
    private final Object defValue;

    public FieldProp(String name, String kind, Object defValue) {
        this.name = name;
        this.kind = kind;
        this.defValue = defValue;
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
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }
}
