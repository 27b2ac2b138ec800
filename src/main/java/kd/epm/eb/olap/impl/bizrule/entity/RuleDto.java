/*
 * Mutable holder of a rule id and its left-side member map, dimension number to member numbers;
 * setters store the given references without copying.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;

/**
 * 规则：id 与左侧（取数目标）成员，维度编码 -> 成员编码
 */
public class RuleDto {

    private Long id;

    private Map<String, Set<String>> leftMembers;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }
}
