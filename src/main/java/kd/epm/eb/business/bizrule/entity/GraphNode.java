package kd.epm.eb.business.bizrule.entity;

/**
 * 规则图节点
 */
public class GraphNode {
}
