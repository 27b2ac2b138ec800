/*
 * Node of a rule execution graph that pairs a rule id with its calculation request.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Objects;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 规则执行图节点：规则的计算请求，以规则 id 区分（规则本身无人读取，不保存）
 */
public class RuleNodeBo {

    private final String ruleId;

    private final AlgoCalcRequest calcRequest;

    public RuleNodeBo(String ruleId, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.calcRequest = calcRequest;
    }

    public String getRuleId() {
        return ruleId;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }

    @Override
    public boolean equals(Object o) {
        // The request is ignored here: two nodes with equal ids are equal, and so are two nodes
        // whose ids are both null.
        return o instanceof RuleNodeBo && Objects.equals(ruleId, ((RuleNodeBo) o).ruleId);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so hashed collections stay consistent.
        return Objects.hashCode(ruleId);
    }
}
