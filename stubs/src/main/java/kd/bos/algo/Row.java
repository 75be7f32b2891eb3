/*
 * Stand-in for the host platform's data set row: values by name, matched without regard to case.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.Values;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public Long getLong(String name) {
        Object v = values.get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(String.valueOf(v)).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String name) {
        return Values.toDate(values.get(name));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
