/*
 * Wraps a dimension number that is fixed at construction.
 */
package kd.epm.eb.common.model;

/**
 * 维度
 */
public class Dimension {

    private final String number;

    public Dimension(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
