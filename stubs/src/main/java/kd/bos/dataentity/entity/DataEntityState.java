/*
 * Stand-in for the host platform's state of a data object: which of its properties, by
 * ordinal, count as changed by the business, and the record as it was loaded from the store
 * (none for a new record), so that saving it writes only what changed since.
 */
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();
    private DynamicObject loaded;

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clear() {
        bizChanged.clear();
    }

    public DynamicObject getLoaded() {
        return loaded;
    }

    public void setLoaded(DynamicObject loaded) {
        this.loaded = loaded;
    }
}
