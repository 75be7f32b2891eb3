/*
 * Host stand-in: a form's metadata, read with fastjson from metadata/<number>.json:
 * {"entity": the entity when the form shows another's, "caption", "table",
 *  "fields": {name: "text|decimal|integer|long|date|boolean|combo|basedata:<entity>[=default][|caption]"
 *   or "itemclass:<field>", a reference to the entity that <field> names},
 *  "entries": {name: {"fields": {...}, "table"}}, "plugins": [classes], "listPlugins": [classes],
 *  "controls": {key: control type, or "item:<toolbar>" for a toolbar item},
 *  "listControls": the list's controls, when they are not the form's "controls",
 *  "base": true for a base-data form (opened with a BaseShowParameter)}.
 * The form's "caption" is its entity's caption, an entry's "caption" the entry's.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();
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
                meta = new FormMeta(number, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(number, meta);
        }
        return meta;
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
