/*
 * Immutable base for cached model objects: id, number and name are fixed by the protected
 * constructor and only exposed through getters. toString returns the number, so logging or joining
 * cache objects shows their numbers, or null when no number was given.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * 缓存对象的公共部分：id、编码、名称
 */
public abstract class BaseCache implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    protected BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return number;
    }
}
