/*
 * The index of each constant is a string equal to its own name; for example, EB gives "EB".
 */
package kd.epm.eb.common.enums;

/**
 * 模型的应用类型（模型 reporttype 字段保存其序号）
 */
public enum ApplicationTypeEnum {
    EB("EB"),
    BG("BG");

    private final String index;

    ApplicationTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
