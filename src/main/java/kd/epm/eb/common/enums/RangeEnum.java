/*
 * Range kinds with indexes 1 to 5.
 */
package kd.epm.eb.common.enums;

/**
 * 成员范围：以某个成员为起点取哪些成员
 */
public enum RangeEnum {
    /** 仅该成员 */
    ONLY(1),
    /** 该成员及其直接下级 */
    DIRECTSUB(2),
    /** 该成员及其所有下级 */
    ALL(3),
    /** 该成员下的所有明细（叶子）成员，明细成员取自身 */
    ALL_DETAIL(4),
    /** 该成员的所有下级，不含自身 */
    ALL_EXCLUDE(5);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getIndStr() {
        // Returns the same index as a string; for example, ALL becomes "3" and ALL_EXCLUDE becomes
        // "5".
        return String.valueOf(index);
    }
}
