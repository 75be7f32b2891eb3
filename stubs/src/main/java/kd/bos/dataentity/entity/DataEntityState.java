/*
 * Stand-in for the host platform's data entity state: which properties (by ordinal) a person
 * changed since the record was loaded or last marked clean.
 */
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clear() {
        bizChanged.clear();
    }
}
