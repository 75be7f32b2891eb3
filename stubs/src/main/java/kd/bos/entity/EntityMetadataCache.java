/*
 * Stand-in for the host platform's metadata cache: reads each entity's type from
 * metadata/<number>.json on the class path (see kd.bos.host.FormMeta for the format).
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Values;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            FormMeta form = FormMeta.get(number);
            String entity = form.getEntityNumber();
            if (!entity.equals(number)) {
                type = getDataEntityType(entity);
            } else {
                type = new MainEntityType(number);
                fill(type, form.getJson());
            }
            TYPES.put(number, type);
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject json) {
        type.setTableName(json.getString("table"));
        type.setCaption(json.getString("caption"));
        // Every entity and entry type gets a long id field defaulting to 0, and each entry gets a
        // seq field. Nothing else is added beyond the fields in the JSON spec. The platform builds
        // the types from the form's designed metadata instead.
        add(type, new FieldProp("id", "long", 0L), null);
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                String spec = fields.getString(name);
                int bar = spec.indexOf('|');
                String caption = bar < 0 ? null : spec.substring(bar + 1);
                spec = bar < 0 ? spec : spec.substring(0, bar);
                String kind = spec;
                String def = null;
                int eq = spec.indexOf('=');
                if (eq > 0) {
                    kind = spec.substring(0, eq);
                    def = spec.substring(eq + 1);
                }
                if (kind.startsWith("itemclass:")) {
                    add(type, new ItemClassProp(name, kind.substring("itemclass:".length())), caption);
                } else if (kind.startsWith("basedata:")) {
                    add(type, new BasedataProp(name, kind.substring("basedata:".length())), caption);
                } else {
                    add(type, new FieldProp(name, kind, Values.convert(kind, def)), caption);
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                DynamicObjectType item = new DynamicObjectType(name);
                item.setParent(type);
                add(item, new FieldProp("seq", "integer", null), null);
                fill(item, entries.getJSONObject(name));
                type.addProperty(new EntryProp(name, item));
            }
        }
    }

    private static void add(DynamicObjectType type, FieldProp prop, String caption) {
        prop.setMeta(caption, type);
        type.addProperty(prop);
    }
}
