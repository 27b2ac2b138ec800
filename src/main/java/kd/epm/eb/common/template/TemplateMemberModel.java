package kd.epm.eb.common.template;

/**
 * 模板成员模型
 */
public class TemplateMemberModel {
}
