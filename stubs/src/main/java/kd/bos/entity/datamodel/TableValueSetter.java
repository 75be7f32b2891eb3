/*
 * Stand-in for the host platform's batch of entry rows: field names (each kept once) and the
 * rows' values in the same order, for AbstractFormDataModel.batchCreateNewEntryRow.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        Arrays.stream(fields).forEach(this::addField);
    }

    public void addField(String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    /** The value of the field on the row, rows and fields added as needed. */
    public void set(String field, Object value, int row) {
        addField(field);
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        Object[] values = Arrays.copyOf(rows.get(row), Math.max(rows.get(row).length, fields.size()));
        values[fields.indexOf(field)] = value;
        rows.set(row, values);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
