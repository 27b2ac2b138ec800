package kd.epm.eb.common.constant;

/**
 * Constants of the template designer.
 */
public interface DynamicTemplateConstant {
}
