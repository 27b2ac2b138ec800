/*
 * Carries one template's task data between services through plain getters and setters. Dimension
 * scope comes in two forms: dimScope maps a key to a set of strings, while dimScopeList holds one
 * map per page-member selection together with the organisation members found among the page
 * members. Each constructor fills only one form and leaves the other null. ruleIds starts as an
 * empty set so rule ids can be added without a null check.
 */
package kd.epm.eb.business.template.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;

public class TemplateTaskDto {

    // 模板id
    private Long templateId;

    // 模板名称
    private String templateName;

    // 任务表
    private Long tasklistId;

    // 维度范围
    private Map<String, Set<String>> dimScope;

    // 规则id
    private Set<Long> ruleIds = new HashSet<>(16);

    // 模板-页面成员选择
    private List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList;

    // 页面成员中的组织成员
    private Set<TemplateTaskMemberDto> entityInPageMemberSet;

    public TemplateTaskDto() {
    }

    /**
     * tasklistId, dimScopeList and entityInPageMemberSet stay null with this constructor.
     */
    public TemplateTaskDto(Long templateId, String templateName, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.dimScope = dimScope;
    }

    /**
     * dimScope and tasklistId stay null here.
     */
    public TemplateTaskDto(Long templateId, String templateName
            , List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList
            , Set<TemplateTaskMemberDto> entityInPageMemberSet) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.dimScopeList = dimScopeList;
        this.entityInPageMemberSet = entityInPageMemberSet;
    }

    public TemplateTaskDto(Long templateId, String templateName, Long tasklistId, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.tasklistId = tasklistId;
        this.dimScope = dimScope;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Long getTasklistId() {
        return tasklistId;
    }

    public void setTasklistId(Long tasklistId) {
        this.tasklistId = tasklistId;
    }

    /**
     * Getters return the stored collections themselves, not copies, so callers share and can
     * change them.
     */
    public Map<String, Set<String>> getDimScope() {
        return dimScope;
    }

    public void setDimScope(Map<String, Set<String>> dimScope) {
        this.dimScope = dimScope;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(Set<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public List<Map<String, Set<TemplateTaskMemberDto>>> getDimScopeList() {
        return dimScopeList;
    }

    public void setDimScopeList(List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList) {
        this.dimScopeList = dimScopeList;
    }

    public Set<TemplateTaskMemberDto> getEntityInPageMemberSet() {
        return entityInPageMemberSet;
    }

    public void setEntityInPageMemberSet(Set<TemplateTaskMemberDto> entityInPageMemberSet) {
        this.entityInPageMemberSet = entityInPageMemberSet;
    }
}
