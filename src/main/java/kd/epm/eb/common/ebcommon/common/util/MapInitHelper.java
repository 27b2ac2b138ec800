package kd.epm.eb.common.ebcommon.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 以初始键值构造可修改的 Map
 */
public class MapInitHelper {

    public static <K, V> Map<K, V> ofMap(K key, V value) {
        Map<K, V> map = new HashMap<>(16);
        map.put(key, value);
        return map;
    }
}
