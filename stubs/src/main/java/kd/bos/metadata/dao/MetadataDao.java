/*
 * Stand-in for the host platform's metadata store: an entity's id is its number, and its runtime
 * metadata lists its fields and entries in the order of metadata/<number>.json.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the entity of that number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormMeta.exists(number) ? number : null;
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        List<EntityItem<?>> items = new ArrayList<>();
        addItems(EntityMetadataCache.getDataEntityType(id), items);
        return new EntityMetadata(items);
    }

    private static void addItems(DynamicObjectType type, List<EntityItem<?>> items) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                items.add(new EntityItem<>(p.getName()));
            }
            if (p instanceof EntryProp) {
                addItems(((EntryProp) p).getDynamicCollectionItemPropertyType(), items);
            }
        }
    }
}
