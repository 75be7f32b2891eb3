/*
 * Stand-in for the host platform's property metadata: a named property of an entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The host's own kind of the property: text, decimal, basedata, entry, ... */
    String getKind();

    /** Its place among its entity type's properties. */
    int getOrdinal();

    void setOrdinal(int ordinal);
}
