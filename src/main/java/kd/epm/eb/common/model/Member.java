/*
 * Pairs a member number with its dimension. Both are fixed at construction, and neither is checked
 * for null.
 */
package kd.epm.eb.common.model;

/**
 * 维度成员
 */
public class Member {

    private final Dimension dimension;
    private final String number;

    public Member(Dimension dimension, String number) {
        this.dimension = dimension;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
