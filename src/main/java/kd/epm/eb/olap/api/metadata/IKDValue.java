/*
 * Wraps a cell's raw value as an untyped Object, which may be null.
 */
package kd.epm.eb.olap.api.metadata;

/**
 * 单元格的值
 */
public interface IKDValue {

    Object getValue();
}
