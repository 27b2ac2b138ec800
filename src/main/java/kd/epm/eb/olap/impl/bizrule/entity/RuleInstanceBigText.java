package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 规则实例大文本
 */
public class RuleInstanceBigText {
}
