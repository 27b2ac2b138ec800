package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 规则关联的模板信息
 */
public class RuleTemplateInfo {
}
