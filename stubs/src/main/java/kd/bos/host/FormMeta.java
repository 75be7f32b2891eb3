/*
 * Host stand-in: a form's metadata, read with fastjson from metadata/<number>.json:
 * {"entity": the entity when the form shows another's, "caption", "table",
 *  "fields": {name: "text|decimal|integer|long|date|boolean|combo|basedata:<entity>[=default][|caption]"
 *   or "itemclass:<field>", a reference to the entity that <field> names},
 *  "entries": {name: {"fields": {...}, "table"}}, "plugins": [classes], "listPlugins": [classes],
 *  "controls": {key: control type, or "item:<toolbar>" for a toolbar item},
 *  "listControls": the list's controls, when they are not the form's "controls",
 *  "basedata": true for a base-data form (opened with a BaseShowParameter)}.
 * The form's "caption" is its entity's caption, an entry's "caption" the entry's.
 * Keys keep their order in the file. A key "name{a..b}" stands for the keys name<a> .. name<b>,
 * all with the same value (e.g. "qty{1..150}": "decimal"). {"base": <entity>} makes the form an
 * entity of its own, named after the form, with the base's fields, entries, tables and controls
 * (its own keys, down to an entry's "table", win); entities over one table share their records.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();
    private static final Pattern RANGE = Pattern.compile("(.*)\\{(\\d+)\\.\\.(\\d+)\\}(.*)");
    private final String number;
    private final JSONObject json;

    private FormMeta(String number, JSONObject json) {
        this.number = number;
        this.json = json;
    }

    public static synchronized boolean exists(String number) {
        return CACHE.containsKey(number) || FormMeta.class.getResource("/metadata/" + number + ".json") != null;
    }

    public static synchronized FormMeta get(String number) {
        FormMeta meta = CACHE.get(number);
        if (meta == null) {
            try (InputStream in = FormMeta.class.getResourceAsStream("/metadata/" + number + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + number);
                }
                JSONObject json = expand(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
                String base = json.getString("base");
                meta = new FormMeta(number, base == null ? json : inherit(get(base).getJson(), json));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(number, meta);
        }
        return meta;
    }

    /** The keys "name{a..b}" of every object, spelled out. */
    private static JSONObject expand(JSONObject json) {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue() instanceof JSONObject ? expand((JSONObject) e.getValue()) : e.getValue();
            Matcher m = RANGE.matcher(e.getKey());
            if (m.matches()) {
                for (int i = Integer.parseInt(m.group(2)); i <= Integer.parseInt(m.group(3)); i++) {
                    out.put(m.group(1) + i + m.group(4), v);
                }
            } else {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    /** The base's keys, with the form's own put over them, object by object. */
    private static JSONObject inherit(JSONObject base, JSONObject own) {
        JSONObject out = new JSONObject(true);
        out.putAll(base);
        for (Map.Entry<String, Object> e : own.entrySet()) {
            Object b = base.get(e.getKey());
            out.put(e.getKey(), b instanceof JSONObject && e.getValue() instanceof JSONObject
                    ? inherit((JSONObject) b, (JSONObject) e.getValue()) : e.getValue());
        }
        return out;
    }

    public String getNumber() {
        return number;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getEntityNumber() {
        String entity = json.getString("entity");
        return entity == null ? number : entity;
    }

    public String getCaption() {
        String caption = json.getString("caption");
        return caption == null ? number : caption;
    }

    public List<String> getPlugins(boolean list) {
        JSONArray array = json.getJSONArray(list ? "listPlugins" : "plugins");
        List<String> names = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                names.add(array.getString(i));
            }
        }
        return names;
    }

    public Map<String, String> getControls(boolean list) {
        Map<String, String> controls = new HashMap<>();
        JSONObject c = json.getJSONObject(list && json.containsKey("listControls") ? "listControls" : "controls");
        if (c != null) {
            for (String key : c.keySet()) {
                controls.put(key, c.getString(key));
            }
        }
        return controls;
    }
}
