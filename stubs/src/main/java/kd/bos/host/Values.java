/*
 * Host stand-in: turns values given as text, numbers or ids into the kind a property holds,
 * and compares values the way the host's filters do.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public final class Values {
    private Values() {
    }

    public static Object convert(IDataEntityProperty prop, Object value) {
        return convert(null, prop, value);
    }

    /** As convert, for a value held by owner (a reference may take its entity from owner). */
    public static Object convert(DynamicObject owner, IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            if (value instanceof DynamicObject || isEmptyId(value)) {
                return value instanceof DynamicObject ? value : null;
            }
            String entity = ((BasedataProp) prop).getBaseEntityId(owner);
            if (entity == null) {
                throw new IllegalArgumentException("no entity given for " + prop.getName());
            }
            DynamicObject ref = Store.load(entity, value);
            return ref != null ? ref : Store.bare(entity, value);
        }
        return prop == null ? value : convert(prop.getKind(), value);
    }

    public static Object convert(String kind, Object value) {
        if (value == null || kind == null) {
            return value;
        }
        String text = value instanceof Date ? null : String.valueOf(value).trim();
        switch (kind) {
            case "decimal":
                return text.isEmpty() ? null : new BigDecimal(text);
            case "integer":
                return text.isEmpty() ? null : new BigDecimal(text).intValue();
            case "long":
                return text.isEmpty() ? null : pk(value);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return toDate(value);
            case "text":
            case "combo":
                return String.valueOf(value);
            default:
                return value;
        }
    }

    /** Ids are Longs where they are numbers, else the text itself. */
    public static Object pk(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.valueOf((String) value);
        }
        return value;
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? (text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static boolean isNull(Object v) {
        return v == null || "".equals(v);
    }

    /** No id: none, empty, or the 0 of a record not yet saved. */
    public static boolean isEmptyId(Object v) {
        return isNull(v) || "0".equals(String.valueOf(v));
    }

    public static boolean eq(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (isNull(a) || isNull(b)) {
            return isNull(a) && isNull(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean bool(Object v) {
        String s = String.valueOf(v);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Orders numbers, dates and text; null where either side is empty. */
    public static Integer compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (isNull(a) || isNull(b)) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b)));
            } catch (NumberFormatException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public static boolean in(Object v, Object set) {
        if (set instanceof Collection) {
            return ((Collection<?>) set).stream().anyMatch(x -> eq(v, x));
        }
        if (set != null && set.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(set);
            for (int i = 0; i < n; i++) {
                if (eq(v, java.lang.reflect.Array.get(set, i))) {
                    return true;
                }
            }
            return false;
        }
        return eq(v, set);
    }
}
