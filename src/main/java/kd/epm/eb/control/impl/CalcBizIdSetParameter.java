/*
 * Groups several bill ids of one entity under a request id.
 */
package kd.epm.eb.control.impl;

import java.util.Set;

/**
 * 一次请求中的多张单据
 */
public class CalcBizIdSetParameter extends AbstractCalcParameter {

    private final Set<String> bizIds;
    private final String requestId;

    public CalcBizIdSetParameter(String entityNumber, Set<String> bizIds, String requestId) {
        // The operation is always null for this type, and the id set is kept by reference, not
        // copied.
        super(entityNumber, null);
        this.bizIds = bizIds;
        this.requestId = requestId;
    }

    public Set<String> getBizIds() {
        return bizIds;
    }

    public String getRequestId() {
        return requestId;
    }
}
