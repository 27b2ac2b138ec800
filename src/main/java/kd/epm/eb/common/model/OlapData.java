/*
 * Holds one olap cell as member numbers in dimension order plus a BigDecimal value.
 */
package kd.epm.eb.common.model;

import java.math.BigDecimal;

/**
 * olap 数据：按维度顺序的成员编码和值
 */
public class OlapData {

    private final String[] memberNums;
    private final BigDecimal value;

    public OlapData(String[] memberNums, BigDecimal value) {
        // The array is kept and returned as passed, so later changes by a caller show through.
        this.memberNums = memberNums;
        this.value = value;
    }

    public String[] getMemberNums() {
        return memberNums;
    }

    public BigDecimal getValue() {
        return value;
    }
}
