/*
 * Stand-in for the host platform's property metadata: a named property of an entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    /** The name a person sees; the plugins may change it. */
    LocaleString getDisplayName();

    /** The property's index in its entity type. */
    int getOrdinal();

    /** The host's own kind of the property: text, decimal, basedata, entry, ... */
    String getKind();

    /** Its place among its entity type's properties. */
    void setOrdinal(int ordinal);

    /** The entity or entry type that holds the property, where the metadata gave it. */
    default DynamicObjectType getParent() {
        return null;
    }
}
