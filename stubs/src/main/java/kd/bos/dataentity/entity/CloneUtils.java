/*
 * Stand-in for the host platform's data object cloner: a copy of an object and of its entry
 * rows (references shared), with the primary keys cleared when asked.
 */
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.function.UnaryOperator;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return copy(obj, v -> v, clearPrimaryKeyValue);
    }

    /** A copy of the object and its rows, each other value passed through the mapping. */
    public static DynamicObject copy(DynamicObject obj, UnaryOperator<Object> value, boolean clearPk) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, value, clearPk));
                }
            } else if (!(clearPk && "id".equalsIgnoreCase(e.getKey()))) {
                copy.set(e.getKey(), value.apply(v));
            }
        }
        return copy;
    }
}
