/*
 * Fields are final and have only getters. The members list is kept as passed, not copied, so later
 * changes the caller makes to that list show through this object.
 */
package kd.epm.eb.business.versioncopy;

import java.util.List;

/**
 * 复制明细记录中按哪个维度拆分执行、本次的成员与数据集
 */
public class CopyRecordOptDimDto {

    private final String exeDim;
    private final List<String> members;
    private final String datasetName;

    public CopyRecordOptDimDto(String exeDim, List<String> members, String datasetName) {
        this.exeDim = exeDim;
        this.members = members;
        this.datasetName = datasetName;
    }

    public String getExeDim() {
        return exeDim;
    }

    public List<String> getMembers() {
        return members;
    }

    public String getDatasetName() {
        return datasetName;
    }
}
