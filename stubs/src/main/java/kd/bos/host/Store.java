/*
 * Host stand-in: the one in-memory store of saved records by entity number (by table for an
 * entity with a table, so that entities over one table share their records). Records are kept
 * as copies whose references hold only the referenced ids; loading gives copies with the
 * references resolved to the stored records. Saving a loaded record writes only what changed
 * since it was loaded: its changed fields, its added and removed entry rows (and the changed
 * rows), so that two copies loaded at once both keep their changes.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Store {
    private static final int DEPTH = 5;
    private static final Map<String, Map<String, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);

    private Store() {
    }

    public static synchronized void clear() {
        RECORDS.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The records of the entity; entities over one table share them. */
    private static Map<String, DynamicObject> table(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        return RECORDS.computeIfAbsent(type.getTableName() != null ? type.getTableName() : type.getName(), k -> new LinkedHashMap<>());
    }

    /** Stores the record (new records and rows get ids, a new record its creation time) and returns it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        reconcile(entity);
        DynamicObject stored = table(entity).get(String.valueOf(obj.getPkValue()));
        if (stored == null && obj.getDataEntityType().getProperty("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", new Date());
        }
        DynamicObject flat = flatten(obj);
        DynamicObject loaded = obj.getDataEntityState().getLoaded();
        if (stored != null && loaded != null) {
            flat = merge(flatten(stored), flat, loaded);
        }
        table(entity).put(String.valueOf(obj.getPkValue()), flat);
        obj.getDataEntityState().setLoaded(flatten(obj));
        if (hasTables(obj.getDataEntityType())) {
            Sql.write(flat);
        }
        return obj;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (hasTables(type)) {
            Sql.delete(type, Values.pk(pk));
        }
        return table(entity).remove(String.valueOf(Values.pk(pk))) != null;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        return loaded(load(entity, pk, 0));
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        reconcile(entity);
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            all.add(loaded(resolve(stored, 0)));
        }
        return all;
    }

    /** A record of the entity holding only its id, for a reference to a record not stored. */
    public static DynamicObject bare(String entity, Object pk) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.setPkValue(Values.pk(pk));
        return obj;
    }

    private static DynamicObject load(String entity, Object pk, int depth) {
        if (pk == null) {
            return null;
        }
        reconcile(entity);
        DynamicObject stored = table(entity).get(String.valueOf(Values.pk(pk)));
        return stored == null ? null : resolve(stored, depth);
    }

    private static DynamicObject loaded(DynamicObject obj) {
        if (obj != null) {
            obj.getDataEntityState().setLoaded(flatten(obj));
        }
        return obj;
    }

    /** The stored record (out) with the changes of now over loaded written in. */
    private static DynamicObject merge(DynamicObject out, DynamicObject now, DynamicObject loaded) {
        for (Map.Entry<String, Object> e : now.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                Map<String, DynamicObject> nowRows = byId((DynamicObjectCollection) v);
                Map<String, DynamicObject> wasRows = byId(loaded.getDynamicObjectCollection(e.getKey()));
                DynamicObjectCollection rows = out.getDynamicObjectCollection(e.getKey());
                Map<String, DynamicObject> storedRows = byId(rows);
                rows.removeIf(r -> wasRows.containsKey(id(r)) && !nowRows.containsKey(id(r)));
                for (int i = 0; i < rows.size(); i++) {
                    String id = id(rows.get(i));
                    if (nowRows.containsKey(id)) {
                        rows.set(i, wasRows.containsKey(id) ? merge(rows.get(i), nowRows.get(id), wasRows.get(id)) : nowRows.get(id));
                    }
                }
                nowRows.forEach((id, r) -> {
                    if (!wasRows.containsKey(id) && !storedRows.containsKey(id)) {
                        rows.add(r);
                    }
                });
            } else if (!java.util.Objects.equals(v, loaded.getValues().get(e.getKey()))) {
                out.set(e.getKey(), v);
            }
        }
        return out;
    }

    private static Map<String, DynamicObject> byId(List<DynamicObject> rows) {
        Map<String, DynamicObject> out = new LinkedHashMap<>();
        rows.forEach(r -> out.put(id(r), r));
        return out;
    }

    private static String id(DynamicObject row) {
        return String.valueOf(row.getPkValue());
    }

    private static boolean hasTables(DynamicObjectType type) {
        return type.getTableName() != null || !Sql.entryTables(type).isEmpty();
    }

    /** Drops the records and entry rows that SQL deleted from the tables. */
    private static void reconcile(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        if (!hasTables(type)) {
            return;
        }
        Map<String, DynamicObject> records = table(entity);
        if (type.getTableName() != null) {
            records.keySet().retainAll(Sql.ids(type));
        }
        Sql.entryTables(type).forEach((entry, item) -> {
            java.util.Set<String> ids = Sql.ids(item);
            for (DynamicObject rec : records.values()) {
                rec.getDynamicObjectCollection(entry).removeIf(r -> !ids.contains(String.valueOf(r.getPkValue())));
            }
        });
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (Values.isEmptyId(pk)) {
            obj.setPkValue(newId());
        } else if (pk instanceof Number) {
            long id = ((Number) pk).longValue();
            IDS.accumulateAndGet(id, Math::max);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject flatten(DynamicObject obj) {
        return CloneUtils.copy(obj, v -> v instanceof DynamicObject ? Values.pk(v) : v, false);
    }

    private static DynamicObject resolve(DynamicObject stored, int depth) {
        DynamicObjectType type = stored.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = resolve(row, depth);
                    rows.add(r);
                    r.set("seq", row.get("seq"));
                }
            } else if (p instanceof BasedataProp && v != null && ((BasedataProp) p).getBaseEntityId(stored) != null) {
                String entity = ((BasedataProp) p).getBaseEntityId(stored);
                DynamicObject ref = depth < DEPTH ? load(entity, v, depth + 1) : null;
                copy.set(e.getKey(), ref != null ? ref : bare(entity, v));
            } else {
                copy.set(e.getKey(), v);
            }
        }
        return copy;
    }
}
