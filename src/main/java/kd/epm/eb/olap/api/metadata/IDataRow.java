/*
 * Exposes only the index by which expressions address a data row.
 */
package kd.epm.eb.olap.api.metadata;

/**
 * 报表的一个取数行（列）：以下标（如 A45）被表达式引用
 */
public interface IDataRow {

    String getIndex();
}
