/*
 * Stand-in for the host platform's main entity type (the header of a bill or base data).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The property of that name on the header or, failing that, on an entry; null if none. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty prop = getProperty(name);
        for (IDataEntityProperty p : getProperties()) {
            if (prop == null && p instanceof EntryProp) {
                prop = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return prop;
    }
}
