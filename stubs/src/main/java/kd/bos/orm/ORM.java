/*
 * Stand-in for the host platform's object-relational mapper: new data objects of an entity, or
 * of one of its entries when named "<entity>.<entry>".
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        String[] parts = entityName.split("\\.");
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(parts[0]));
        return parts.length == 1 ? obj
                : new DynamicObject(((EntryProp) obj.getDataEntityType().getProperty(parts[1])).getDynamicCollectionItemPropertyType());
    }
}
