/*
 * Mutable request read by OlapReportService.getFloatMember, one per float query.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 浮动查询请求：在各维度成员范围内，找出浮动维度有数的成员组合；固定维度按给定的成员组合取数
 */
public class FloatQueryRequest {

    private Long modelId;
    private Long datasetId;
    /**
     * In OlapReportService it appears only in the log line.
     */
    private String number;
    /**
     * Dimension number to member numbers that bound the query; entries for dimensions outside the
     * dataset are ignored.
     */
    private Map<String, Set<String>> memberInfo;
    /**
     * The order here is the order of member numbers in every returned row.
     */
    private List<String> floatDims;
    /**
     * May be null; when set, its dimensions override memberInfo.
     */
    private FixedDim fixedDim;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    /**
     * 固定维度：维度编码，及每个固定列的成员（与维度同序）
     */
    public static class FixedDim {

        /**
         * Fixed dimension numbers; index i pairs with entry i of each column list.
         */
        private List<String> dimNumbers;
        /**
         * One list per fixed column, each expected to hold at least as many entries as dimNumbers.
         */
        private List<List<String>> memberNumbers;

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }
    }
}
