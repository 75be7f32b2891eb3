/*
 * Stand-in for the host platform's base-data reference property: its value is a record of
 * another entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata", null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The entity of the record referenced from owner. */
    public String getBaseEntityId(DynamicObject owner) {
        return baseEntityId;
    }
}
