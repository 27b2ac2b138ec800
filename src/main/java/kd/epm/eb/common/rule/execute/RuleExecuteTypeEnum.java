/*
 * Maps each rule execution trigger to its string type code; ADJUST uses "adjust".
 */
package kd.epm.eb.common.rule.execute;

/**
 * 规则执行类型
 */
public enum RuleExecuteTypeEnum {
    // 调整单保存数据后触发
    ADJUST("adjust");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
