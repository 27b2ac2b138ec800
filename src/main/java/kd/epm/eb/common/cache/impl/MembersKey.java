/*
 * Wraps an array as a map key. Equality and hash follow the array's elements in order, so two keys
 * built from equal elements match.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;

/**
 * 一组成员编码组成的键，可作 Map 的键
 */
public class MembersKey {
    private final Object[] keys;

    public MembersKey(Object[] keys) {
        // The array is stored as given.
        this.keys = keys;
    }

    public Object[] getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MembersKey && Arrays.equals(keys, ((MembersKey) other).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
