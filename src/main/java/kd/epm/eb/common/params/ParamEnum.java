package kd.epm.eb.common.params;

/**
 * Model parameters, each with the value it has while the model has not set it.
 */
public enum ParamEnum {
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
