/*
 * Host stand-in: evaluates QFilters on stored records and builds the flat rows that the query
 * helpers return, keyed by the selected names, one row per entry row when an entry is used.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Tests filters on every stored record of an entity, following each filter's path segment by
 * segment through references and entry rows, and folds nested filters in left to right by their
 * and/or. load returns the matching records whole. query picks the first selected or filtered path
 * that starts with an entry, then tests each record once per row of that entry, or once with a
 * null row when the entry has none. It sorts the hits by the order items, mapping aliases back to
 * paths and putting empty values first unless the item is desc. Each flat row takes the first
 * value of each selected path, references give their ids, and rows stop at top when top is
 * positive.
 */
public final class Query {
    private Query() {
    }

    /** The values a path reaches from the record; an entry in rows stands for its one row. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String seg : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object cur : current) {
                if (!(cur instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject o = (DynamicObject) cur;
                if (rows != null && rows.containsKey(seg.toLowerCase()) && o.getDataEntityType().getProperty(seg) instanceof EntryProp) {
                    next.add(rows.get(seg.toLowerCase()));
                    continue;
                }
                Object v = "id".equalsIgnoreCase(seg) ? o.getPkValue() : o.get(seg);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        current.replaceAll(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return current;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject obj, QFilter f, Map<String, DynamicObject> rows) {
        boolean result = test(values(obj, f.getProperty(), rows), f.getCP().trim().toLowerCase(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean other = matches(obj, (QFilter) nest[1], rows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean test(List<Object> vals, String cp, Object value) {
        switch (cp) {
            case "=":
                return vals.stream().anyMatch(v -> Values.eq(v, value));
            case "!=":
            case "<>":
                return vals.stream().noneMatch(v -> Values.eq(v, value));
            case "in":
                return vals.stream().anyMatch(v -> Values.in(v, value));
            case "not in":
                return vals.stream().noneMatch(v -> Values.in(v, value));
            case "is null":
                return vals.stream().allMatch(Values::isNull);
            case "is not null":
                return vals.stream().anyMatch(v -> !Values.isNull(v));
            case "like":
            case "not like":
                Pattern p = Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
                boolean any = vals.stream().anyMatch(v -> v != null && p.matcher(String.valueOf(v)).matches());
                return "like".equals(cp) == any;
            default:
                return vals.stream().anyMatch(v -> {
                    Integer c = Values.compare(v, value);
                    if (c == null) {
                        return false;
                    }
                    switch (cp) {
                        case ">": return c > 0;
                        case ">=": return c >= 0;
                        case "<": return c < 0;
                        case "<=": return c <= 0;
                        default: throw new IllegalArgumentException("unknown compare " + cp);
                    }
                });
        }
    }

    /** The records of the entity that match, whole. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : Store.loadAll(entity)) {
            if (matches(rec, filters, null)) {
                out.add(rec);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            out.sort(order(orderBy, Map.of(), (o, path) -> first(values(o, path, null))));
        }
        return out;
    }

    /** Flat rows of the selected names ("path", "path alias", "path as alias" or "entry.*"). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType main = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> select = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            if (parts[0].endsWith(".*")) {
                String entry = parts[0].substring(0, parts[0].length() - 2);
                for (IDataEntityProperty p : ((EntryProp) main.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperties()) {
                    select.add(new String[] { entry + "." + p.getName(), entry + "." + p.getName() });
                }
                continue;
            }
            select.add(new String[] { parts[0], parts[parts.length - 1] });
        }
        List<String> paths = new ArrayList<>();
        select.forEach(s -> paths.add(s[0]));
        collectPaths(filters == null ? List.of() : Arrays.asList(filters), paths);
        String entry = null;
        for (String path : paths) {
            String head = path.trim().split("\\.")[0];
            if (main.getProperty(head) instanceof EntryProp) {
                entry = head.toLowerCase();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        Map<String, String> aliasToPath = new HashMap<>();
        for (String[] s : select) {
            rowType.addProperty(new FieldProp(s[1], kindOf(main, s[0]), null));
            aliasToPath.put(s[1].toLowerCase(), s[0]);
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject rec : Store.loadAll(entity)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(rec.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject row : entryRows) {
                Map<String, DynamicObject> rows = new HashMap<>();
                if (entry != null) {
                    rows.put(entry, row);
                }
                if (matches(rec, filters, rows)) {
                    hits.add(new Object[] { rec, rows });
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            hits.sort(order(orderBy, aliasToPath, (hit, path) -> first(values((DynamicObject) hit[0], path, rowsOf(hit)))));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] hit : hits) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(rowType);
            for (String[] s : select) {
                flat.set(s[1], first(values((DynamicObject) hit[0], s[0], rowsOf(hit))));
            }
            out.add(flat);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> rowsOf(Object[] hit) {
        return (Map<String, DynamicObject>) hit[1];
    }

    private static Object first(List<Object> vals) {
        return vals.isEmpty() ? null : vals.get(0);
    }

    private static <T> Comparator<T> order(String orderBy, Map<String, String> aliasToPath, java.util.function.BiFunction<T, String, Object> key) {
        Comparator<T> cmp = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = aliasToPath.getOrDefault(parts[0].toLowerCase(), parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<T> one = (a, b) -> {
                Object x = key.apply(a, path);
                Object y = key.apply(b, path);
                Integer c = Values.compare(x, y);
                if (c == null) {
                    c = Boolean.compare(!Values.isNull(x), !Values.isNull(y));
                }
                return desc ? -c : c;
            };
            cmp = cmp.thenComparing(one);
        }
        return cmp;
    }

    private static void collectPaths(Collection<QFilter> filters, List<String> paths) {
        for (QFilter f : filters) {
            if (f != null) {
                paths.add(f.getProperty());
                List<QFilter> nested = new ArrayList<>();
                f.getNests().forEach(n -> nested.add((QFilter) n[1]));
                collectPaths(nested, paths);
            }
        }
    }

    private static String kindOf(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        IDataEntityProperty p = null;
        for (String seg : segs) {
            p = type == null ? null : type.getProperty(seg);
            if (p instanceof EntryProp) {
                type = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                type = null;
            }
        }
        if (p == null) {
            return "text";
        }
        return p instanceof BasedataProp ? "long" : p.getKind();
    }
}
