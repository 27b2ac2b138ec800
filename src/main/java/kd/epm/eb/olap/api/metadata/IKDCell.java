/*
 * A cube cell exposes its value wrapped in an IKDValue.
 */
package kd.epm.eb.olap.api.metadata;

/**
 * 从立方取得的一个单元格
 */
public interface IKDCell {

    IKDValue getValue();
}
