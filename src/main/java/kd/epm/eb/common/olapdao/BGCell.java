/*
 * Holds an olap cell's dimension-to-member map and its value, both fixed after construction.
 */
package kd.epm.eb.common.olapdao;

import java.util.Map;

/**
 * olap 单元格：各维度的成员编码和值
 */
public class BGCell {

    private final Map<String, String> memberMap;
    private final Object value;

    public BGCell(Map<String, String> memberMap, Object value) {
        // The map is stored without copying and may be null; toString then prints null=value.
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return memberMap + "=" + value;
    }
}
