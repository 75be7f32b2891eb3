/*
 * Stand-in for the host platform's item class property: a reference whose entity is the one
 * named by another field of the same object (its type field).
 */
package kd.bos.entity.property;

import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ItemClassProp extends BasedataProp {
    private final String typeProp;

    public ItemClassProp(String name, String typeProp) {
        super(name, null);
        this.typeProp = typeProp;
    }

    /** The property as a reference to the entity its type field names (values by field name). */
    public static IDataEntityProperty of(IDataEntityProperty prop, Function<String, Object> values) {
        if (!(prop instanceof ItemClassProp)) {
            return prop;
        }
        Object entity = values.apply(((ItemClassProp) prop).typeProp);
        return entity == null || "".equals(entity) ? prop : new BasedataProp(prop.getName(), String.valueOf(entity));
    }
}
