// Stand-in for the planning platform's map helper: a modifiable map with one initial entry.
package kd.epm.epbs.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapInitHelper {

    public static <K, V> Map<K, V> ofMap(K key, V value) {
        Map<K, V> map = new HashMap<>(16);
        map.put(key, value);
        return map;
    }
}
