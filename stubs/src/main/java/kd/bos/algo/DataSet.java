/*
 * Stand-in for the host platform's data set: rows in memory, with select (with "as"), filter
 * (conditions joined by "and": field, compare, then a named parameter, a quoted text or a
 * number; or "is [not] null"), union, groupBy(...).finish() and close.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Values;

public class DataSet implements Iterable<Row> {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<Map<String, Object>> rows) {
        rows.forEach(r -> this.rows.add(new Row(r)));
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public DataSet select(String fields) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (String f : fields.split(",")) {
                String[] parts = f.trim().split("\\s+(?i:as\\s+)?");
                r.put(parts[parts.length - 1], row.get(parts[0]));
            }
            out.add(r);
        }
        return new DataSet(out);
    }

    public DataSet filter(String expr) {
        return filter(expr, Map.of());
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : rows) {
            boolean ok = true;
            // Only "and" joins conditions in this stub. The platform's filter expressions also
            // accept "or" and parentheses, which this stub would read as part of a single
            // condition.
            for (String cond : expr.trim().split("(?i)\\s+and\\s+")) {
                ok &= test(row, cond.trim(), params);
            }
            if (ok) {
                out.add(row.values());
            }
        }
        return new DataSet(out);
    }

    private static boolean test(Row row, String cond, Map<String, Object> params) {
        String lower = cond.toLowerCase();
        if (lower.endsWith(" is not null") || lower.endsWith(" is null")) {
            boolean isNull = Values.isNull(row.get(cond.split("\\s+")[0]));
            return lower.endsWith(" is null") == isNull;
        }
        String[] parts = cond.split("\\s*(<=|>=|<>|!=|=|<|>)\\s*", 2);
        String op = cond.substring(parts[0].length(), cond.length() - parts[1].length()).trim();
        String operand = parts[1].trim();
        Object value = params.containsKey(operand) ? params.get(operand)
                : operand.startsWith("'") ? operand.substring(1, operand.length() - 1) : new java.math.BigDecimal(operand);
        Object v = row.get(parts[0].trim());
        if ("=".equals(op) || "<>".equals(op) || "!=".equals(op)) {
            return Values.eq(v, value) == "=".equals(op);
        }
        Integer c = Values.compare(v, value);
        return c != null && ("<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0);
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> out = new ArrayList<>();
        rows.forEach(r -> out.add(r.values()));
        other.rows.forEach(r -> out.add(r.values()));
        return new DataSet(out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Close does nothing in this stub, whereas on the platform it releases the data set's
     * resources.
     */
    public void close() {
    }

    /** Stand-in for the host's grouping of a data set: the distinct values of the group fields. */
    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] fields;

        GroupbyDataSet(DataSet source, String[] fields) {
            this.source = source;
            this.fields = fields;
        }

        public DataSet finish() {
            Set<List<Object>> seen = new LinkedHashSet<>();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Row row : source.rows) {
                List<Object> key = new ArrayList<>();
                for (String f : fields) {
                    key.add(row.get(f));
                }
                if (seen.add(key)) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        r.put(fields[i], key.get(i));
                    }
                    out.add(r);
                }
            }
            return new DataSet(out);
        }
    }
}
