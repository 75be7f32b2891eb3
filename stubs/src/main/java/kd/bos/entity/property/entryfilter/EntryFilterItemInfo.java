/*
 * Stand-in for the host platform's entry filter item: a row field, the values and how they
 * compare ("17": the field's value is one of the values).
 */
package kd.bos.entity.property.entryfilter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;

public class EntryFilterItemInfo {
    private final String fieldName;
    private final List<String> values;
    private final String compareType;

    public EntryFilterItemInfo(String fieldName, List<String> values, String compareType) {
        this.fieldName = fieldName;
        this.values = values;
        this.compareType = compareType;
    }

    /** Whether the row passes this item. */
    public boolean matches(DynamicObject row) {
        if (!"17".equals(compareType)) {
            throw new UnsupportedOperationException("entry filter compare type " + compareType);
        }
        return Query.values(row, fieldName, null).stream().anyMatch(v -> values.contains(String.valueOf(v)));
    }
}
