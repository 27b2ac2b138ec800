/*
 * Query by member combinations in one model. Each map in members gives dimension number to member
 * number, and types gives control-type codes. hasQuerySetRule switches to the control rule's types
 * instead. The two short constructors both delegate to the five-argument one.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 按维度成员组合（维度编码 → 成员编码）查询（页面维度编码无人读取，不保存）
 */
public class CalcMemberParameter extends AbstractCalcParameter {

    private final Long modelId;
    private final List<Map<String, String>> members;
    private final Collection<String> types;
    /**
     * The only mutable field; setHasQuerySetRule can change it after construction.
     */
    private boolean hasQuerySetRule;
    private final Long bizModelId;

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
        // No business model is given, so bizModelId becomes null.
        this(modelId, members, types, hasQuerySetRule, null);
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bizModelId) {
        // Passing a business model id always turns hasQuerySetRule off.
        this(modelId, members, types, false, bizModelId);
    }

    /**
     * @param types 控制方式编码（BgControlSettingTypeEnum），没有按控制规则取时用
     * @param hasQuerySetRule 是否按控制规则的控制方式查询
     */
    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, Long bizModelId) {
        // A member query has no entity number or operation, so both are null.
        super(null, null);
        this.modelId = modelId;
        this.members = members;
        this.types = types;
        this.hasQuerySetRule = hasQuerySetRule;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public Collection<String> getTypes() {
        return types;
    }

    public boolean isHasQuerySetRule() {
        return hasQuerySetRule;
    }

    public void setHasQuerySetRule(boolean hasQuerySetRule) {
        this.hasQuerySetRule = hasQuerySetRule;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /**
     * The body is empty, so the page dimension numbers are discarded.
     */
    public void setPageDimNumbers(List<String> pageDimNumbers) {
    }
}
