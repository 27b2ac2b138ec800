/*
 * Maps each template permission kind to its stored string code; BUDGET is "1".
 */
package kd.epm.eb.common.templateperm;

/**
 * Kinds of template permission (eb_templateperm.templatetype).
 */
public enum TemplateTypeEnum {

    BUDGET("1");

    private final String type;

    TemplateTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
