/*
 * Immutable cell that captures a raw value in a lambda, which serves as its IKDValue.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDValue;

/**
 * 从立方取得的单元格
 */
public class KDCell implements IKDCell {

    private final IKDValue value;

    public KDCell(Object value) {
        this.value = () -> value;
    }

    @Override
    public IKDValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as 'null'.
        return String.valueOf(value.getValue());
    }
}
