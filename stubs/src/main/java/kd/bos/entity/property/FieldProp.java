/*
 * Stand-in for the host platform's field property: a header or entry field with its kind
 * (text, decimal, integer, long, date, boolean, combo, ...), its default value and whether it
 * must be filled in.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private final String kind;
    private final Object defValue;
    private boolean mustInput;

    public FieldProp(String name, String kind, Object defValue) {
        super(name);
        this.kind = kind;
        this.defValue = defValue;
    }

    @Override
    public String getKind() {
        return kind;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
