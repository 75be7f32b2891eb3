/*
 * Stand-in for the host platform's entity type: its number, its properties (names matched
 * without regard to case), the entry it may belong to and the SQL table that mirrors it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, IDataEntityProperty> ordered = new LinkedHashMap<>();
    private DynamicObjectType parent;
    private String tableName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(IDataEntityProperty prop) {
        if (prop instanceof FieldProp) {
            ((FieldProp) prop).setOrdinal(ordered.size());
        } else if (prop instanceof EntryProp) {
            ((EntryProp) prop).setOrdinal(ordered.size());
        }
        properties.put(prop.getName(), prop);
        ordered.put(prop.getName(), prop);
    }

    public IDataEntityProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public Collection<IDataEntityProperty> getProperties() {
        return ordered.values();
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
}
