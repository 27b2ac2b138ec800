/*
 * Single-constant enum in which Adjust is the only event source defined.
 */
package kd.epm.eb.common.elasticsearch;

/**
 * olap 数据变动的来源事件
 */
public enum OlapDataAuditEventEnum {
    Adjust
}
