/*
 * Captions of entity fields as a person reads them in a field mapping.
 */
package kd.mmc.mds.common.algorithm.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ResourceFieldUtil {
    private ResourceFieldUtil() {
    }

    /**
     * The field's caption, after its entry's caption for an entry field ("订单明细.物料"); the key
     * itself when the entity has no such field.
     */
    public static String buildPropFullCaption(MainEntityType entityType, String fieldKey) {
        IDataEntityProperty prop = entityType.findProperty(fieldKey);
        if (prop == null) {
            return fieldKey;
        }
        DynamicObjectType owner = prop.getParent();
        String caption = prop.getDisplayName().toString();
        return owner == null || owner == entityType ? caption : owner.getDisplayName() + "." + caption;
    }
}
