package kd.epm.eb.common.rule.relation.pojo;

/**
 * 模板任务关联的维度成员
 */
public class TemplateTaskMemberDto {
}
