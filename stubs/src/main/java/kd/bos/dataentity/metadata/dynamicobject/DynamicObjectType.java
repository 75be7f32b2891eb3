/*
 * Stand-in for the host platform's entity type: its number, its properties (names matched
 * without regard to case, and their ordinals), the entry it may belong to and the SQL table that mirrors it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityPropertyCollection ordered = new DataEntityPropertyCollection();
    private DynamicObjectType parent;
    private String tableName;
    private String caption;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(IDataEntityProperty prop) {
        IDataEntityProperty old = properties.put(prop.getName(), prop);
        if (old != null) {
            ordered.set(old.getOrdinal(), prop);
            prop.setOrdinal(old.getOrdinal());
        } else {
            prop.setOrdinal(ordered.size());
            ordered.add(prop);
        }
    }

    public IDataEntityProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return ordered;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** The caption a person sees: the metadata's, else the name. */
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
