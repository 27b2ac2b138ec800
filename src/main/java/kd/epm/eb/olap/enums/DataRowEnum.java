package kd.epm.eb.olap.enums;

/**
 * 取数行的类型
 */
public enum DataRowEnum {
    // 取数据的行
    DATA
}
