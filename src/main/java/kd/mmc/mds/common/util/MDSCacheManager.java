/*
 * The module's cache: text values by key in named regions, kept for the process.
 */
package kd.mmc.mds.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MDSCacheManager {
    private static final MDSCacheManager INST = new MDSCacheManager();
    private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();

    private MDSCacheManager() {
    }

    public static MDSCacheManager getInst() {
        return INST;
    }

    /** Adds the values to the region, keeping its others. */
    public void putData(String region, Map<String, String> values) {
        regions.computeIfAbsent(region, k -> new ConcurrentHashMap<>()).putAll(values);
    }

    /** The region's value of the key, or null. */
    public String getData(String region, String key) {
        return regions.getOrDefault(region, Map.of()).get(key);
    }

    public void clearData(String region) {
        regions.remove(region);
    }
}
