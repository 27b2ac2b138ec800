/*
 * Immutable value: all four fields are final and set once by the constructor, which takes dimKey,
 * dimNumber, memberNumber and memberName in that order without checking for null. With no equals
 * or hashCode defined, identical dimensions in one list are not detected as duplicates.
 */
package kd.epm.eb.common.adjust;

/**
 * 调整明细行上的一个自定义维度：明细字段（customdimN）、维度编码与成员
 */
public class CustomDim {

    private final String dimKey;
    private final String dimNumber;
    private final String memberNumber;
    private final String memberName;

    public CustomDim(String dimKey, String dimNumber, String memberNumber, String memberName) {
        this.dimKey = dimKey;
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
        this.memberName = memberName;
    }

    public String getDimKey() {
        return dimKey;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }
}
