/*
 * Stand-in for the host platform's property metadata: a named property of an entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    /** The host's own kind of the property: text, decimal, basedata, entry, ... */
    String getKind();

    /** The caption a person sees: the metadata's, else the name. */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** The entity or entry type that holds the property, where the metadata gave it. */
    default DynamicObjectType getParent() {
        return null;
    }
}
