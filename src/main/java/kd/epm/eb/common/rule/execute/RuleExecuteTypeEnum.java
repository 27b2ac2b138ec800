package kd.epm.eb.common.rule.execute;

/**
 * 规则执行类型
 */
public enum RuleExecuteTypeEnum {
}
