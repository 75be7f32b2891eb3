/*
 * Stand-in for the host platform's item-class property: a reference whose entity is named by
 * another field (the type field) of the same record.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject owner) {
        return owner == null ? null : owner.getString(typePropName);
    }
}
