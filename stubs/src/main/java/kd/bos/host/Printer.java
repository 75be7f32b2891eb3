/*
 * Host stand-in: how the runner shows values to a person: references by number (or name) and
 * id, dates as dates, decimals plainly, entries as lists of rows; empty values left out.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Turns records into display maps, dropping null and empty-string values; references show as
 * number or name plus " #" and id, or the id alone, midnight dates as dates only, and decimals
 * without trailing zeros.
 */
public final class Printer {
    private Printer() {
    }

    public static Map<String, Object> record(DynamicObject obj) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = value(e.getValue());
            if (v != null && !"".equals(v)) {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    public static Object value(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(record(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object label = ref.getValues().get("number");
            label = label == null ? ref.getValues().get("name") : label;
            return label == null ? String.valueOf(ref.getPkValue()) : label + " #" + ref.getPkValue();
        }
        if (v instanceof Date) {
            Date d = (Date) v;
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
        }
        return v;
    }
}
