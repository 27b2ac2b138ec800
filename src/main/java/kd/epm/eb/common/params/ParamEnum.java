package kd.epm.eb.common.params;

/**
 * Model parameters, each with the value it has while the model has not set it.
 */
public enum ParamEnum {
    // 调整单允许调整后预算为负数
    BG003(Boolean.FALSE),
    // 调剂单允许调整后预算为负数
    BG006(Boolean.FALSE),
    // 调整单允许相同维度组合
    BG051(Boolean.FALSE),
    // 调整单允许存在在途单据
    BG052(Boolean.FALSE),
    // 调剂单允许相同维度组合
    BG053(Boolean.FALSE),
    // 调剂单允许存在在途单据
    BG054(Boolean.FALSE),
    // 调整单分录使用往来组织
    BG090(Boolean.FALSE),
    // 调剂平衡容差，子参数 tolerance
    BG093("{\"tolerance\":0}"),
    // 模板多语言
    BG092(Boolean.FALSE),
    // 余额校验精度按度量的小数位数
    BG094(Boolean.FALSE);

    private final Object defaultValue;

    ParamEnum(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
