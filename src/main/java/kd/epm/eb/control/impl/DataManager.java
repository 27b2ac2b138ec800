/*
 * Mutable holder for the upstream bill id and the ordered set of fields to read.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * 控制数据：上游单据与需要取值的字段
 */
public class DataManager {

    private String upstreamId;
    /**
     * A LinkedHashSet keeps insertion order and drops duplicate names; the getter returns this
     * live set, so callers add fields to it directly.
     */
    private final Collection<String> applyFields = new LinkedHashSet<>();

    public String getUpstreamId() {
        return upstreamId;
    }

    public void setUpstreamId(String upstreamId) {
        this.upstreamId = upstreamId;
    }

    public Collection<String> getApplyFields() {
        return applyFields;
    }
}
