/*
 * Stand-in for the host platform's item of an entity's metadata (a field or an entry): its key.
 */
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
