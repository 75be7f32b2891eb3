/*
 * Stand-in for the host platform's main entity type (the header of a bill or base data).
 */
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the header and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties().forEach(f -> all.putIfAbsent(f.getName(), f));
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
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
