package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 规则业务对象
 */
public class RuleBo {
}
