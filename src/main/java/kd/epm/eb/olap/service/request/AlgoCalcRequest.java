/*
 * Immutable holder of the model id, dataset id and execution scope for an algorithm calculation.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 算法计算请求：模型、数据集与执行范围（维度编码 -> 成员编码）；要执行的规则无人读取，不保存
 */
public class AlgoCalcRequest {

    private final Long modelId;

    private final Long datasetId;

    /**
     * Dimension number to member numbers, stored as passed without copying.
     */
    private final Map<String, Set<String>> scope;

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> scope, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.scope = scope;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getScope() {
        return scope;
    }
}
