/*
 * Pairs a budget cell's value with its dimension-to-member-number map, which is read one dimension
 * at a time.
 */
package kd.epm.eb.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 预算数据单元格：各维度的成员编码和值
 */
public class BgData {

    private final Map<String, String> memberMap;
    private Object value;

    public BgData(Map<String, String> memberMap, Object value) {
        // A null map becomes an empty one, so getMemberNumber returns null instead of throwing.
        this.memberMap = memberMap == null ? new HashMap<>(16) : memberMap;
        this.value = value;
    }

    public String getMemberNumber(String dimNumber) {
        return memberMap.get(dimNumber);
    }

    public Object getValue() {
        return value;
    }
}
