/*
 * Immutable query range: the model, the dataset and the member numbers per dimension.
 */
package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

/**
 * 查询请求：体系、数据集和各维度的成员编码
 */
public class QueryRequest {

    private final Long modelId;
    private final Long datasetId;
    /**
     * Stored as passed; its key order becomes the dimension order that select hands to BGCells.of.
     */
    private final Map<String, Set<String>> dimMemberMap;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> dimMemberMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimMemberMap = dimMemberMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }
}
