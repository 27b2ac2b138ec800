/*
 * Two categories with string indexes, "1" for Member and "2" for Property, which are compared with
 * equals.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 范围选择中一项的类别：成员或属性值
 */
public enum RangeF7PropertyCataEnum {
    Member("1"),
    Property("2");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
