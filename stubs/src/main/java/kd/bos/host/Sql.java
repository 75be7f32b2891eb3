/*
 * Host stand-in: the one H2 in-memory database on which the host's SQL runs. The entities whose
 * metadata names a table (and their entries with a table) are mirrored there: the header in
 * "fid" and the named columns, an entry row in "fentryid", "fid" (its record) and its columns.
 * Store keeps them in step: saves and deletes write the tables, and loads drop what SQL deleted.
 */
package kd.bos.host;

import java.io.File;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public final class Sql {
    private static final String URL = "jdbc:h2:mem:mds;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static Connection connection;
    private static boolean tablesMade;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL);
            }
            if (!tablesMade) {
                tablesMade = true;
                makeTables();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table, as a new session starts. */
    public static synchronized void clear() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        tablesMade = false;
    }

    /** Runs a statement with its parameters; a query's rows come back with lower-case labels. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> run(String sql, Object... params) {
        Object result = execute(sql, params);
        if (result instanceof List) {
            return (List<Map<String, Object>>) result;
        }
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("updated", result);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(count);
        return rows;
    }

    /** Runs a statement with its parameters: a query's rows (lower-case labels), else the update count. */
    static synchronized Object execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Date ? new Timestamp(((Date) p).getTime()) : p);
            }
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                            Object v = rs.getObject(c);
                            row.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void makeTables() {
        URL dir = Sql.class.getResource("/metadata");
        File[] files;
        try {
            files = dir == null ? new File[0] : new File(dir.toURI()).listFiles();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (File f : files) {
            String name = f.getName().replace(".json", "");
            JSONObject json = FormMeta.get(name).getJson();
            if (json.toJSONString().contains("\"table\"")) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(name);
                create(type, "fid");
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof EntryProp) {
                        create(((EntryProp) p).getDynamicCollectionItemPropertyType(), "fentryid");
                    }
                }
            }
        }
    }

    private static void create(DynamicObjectType type, String idColumn) {
        if (type.getTableName() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getTableName() + " (" + idColumn + " BIGINT");
        if (!"fid".equals(idColumn)) {
            sb.append(", fid BIGINT");
        }
        for (Map.Entry<String, String> c : columns(type).entrySet()) {
            sb.append(", ").append(c.getValue()).append(' ').append(sqlType(type.getProperty(c.getKey())));
        }
        run(sb.append(")").toString());
    }

    private static String sqlType(IDataEntityProperty p) {
        switch (p.getKind()) {
            case "decimal": return "DECIMAL(23,10)";
            case "date": return "TIMESTAMP";
            case "integer": return "INT";
            case "long":
            case "basedata": return "BIGINT";
            default: return "VARCHAR(2000)";
        }
    }

    /** Field name to column: the metadata's "columns", else "f" and the field name. */
    private static Map<String, String> columns(DynamicObjectType type) {
        Map<String, String> out = new LinkedHashMap<>();
        String entity = type.getParent() == null ? type.getName() : type.getParent().getName();
        JSONObject json = FormMeta.get(entity).getJson();
        if (type.getParent() != null) {
            json = json.getJSONObject("entries").getJSONObject(type.getName());
        }
        JSONObject named = json.getJSONObject("columns");
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                out.put(p.getName(), named != null && named.containsKey(p.getName()) ? named.getString(p.getName()) : "f" + p.getName());
            }
        }
        return out;
    }

    /** Writes a stored (flat) record and its entry rows to their tables. */
    static void write(DynamicObject flat) {
        DynamicObjectType type = flat.getDataEntityType();
        Object pk = flat.getPkValue();
        delete(type, pk);
        if (type.getTableName() != null) {
            insert(type, flat, "fid", pk, null);
        }
        entryTables(type).forEach((entry, item) -> {
            for (DynamicObject row : flat.getDynamicObjectCollection(entry)) {
                insert(item, row, "fentryid", row.getPkValue(), pk);
            }
        });
    }

    /** The entries of the type that have a table of their own, by name. */
    static Map<String, DynamicObjectType> entryTables(DynamicObjectType type) {
        Map<String, DynamicObjectType> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getTableName() != null) {
                out.put(p.getName(), ((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
        return out;
    }

    private static void insert(DynamicObjectType type, DynamicObject obj, String idColumn, Object id, Object parentPk) {
        Map<String, String> cols = columns(type);
        List<Object> values = new ArrayList<>();
        values.add(id);
        StringBuilder names = new StringBuilder(idColumn);
        if (parentPk != null) {
            names.append(", fid");
            values.add(parentPk);
        }
        for (Map.Entry<String, String> c : cols.entrySet()) {
            names.append(", ").append(c.getValue());
            Object v = obj.getValues().get(c.getKey());
            values.add(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v instanceof BigDecimal || v instanceof Date || v == null ? v : Values.pk(v));
        }
        run("INSERT INTO " + type.getTableName() + " (" + names + ") VALUES (" + "?, ".repeat(values.size() - 1) + "?)", values.toArray());
    }

    static void delete(DynamicObjectType type, Object pk) {
        if (type.getTableName() != null) {
            run("DELETE FROM " + type.getTableName() + " WHERE fid = ?", pk);
        }
        for (DynamicObjectType item : entryTables(type).values()) {
            run("DELETE FROM " + item.getTableName() + " WHERE fid = ?", pk);
        }
    }

    /** The ids a table still holds (of its records, or of its entry rows). */
    static Set<String> ids(DynamicObjectType type) {
        Set<String> ids = new HashSet<>();
        String column = type.getParent() == null ? "fid" : "fentryid";
        for (Map<String, Object> row : run("SELECT " + column + " FROM " + type.getTableName())) {
            ids.add(String.valueOf(row.get(column)));
        }
        return ids;
    }
}
