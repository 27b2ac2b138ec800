/*
 * Holds a fixed key and a replaceable value. toString prints them as (key,value), for example
 * (a,1).
 */
package kd.epm.eb.common.model;

/**
 * 一对值
 */
public class Pair<K, V> {

    private K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + key + "," + value + ")";
    }
}
