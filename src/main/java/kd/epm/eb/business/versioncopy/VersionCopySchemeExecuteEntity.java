/*
 * Mutable parameter holder for one version copy run. Version data comes as three scalars per side
 * with suffix _1 or _2, and trial data as three parallel lists per side. Every collection starts
 * empty, so a fresh instance needs no null checks. Setters store the given object itself.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * 一次版本复制的执行参数：体系、业务模型与数据集，源/目标版本（编码、id、名称），源/目标线索（编码、id、名称）和维度条件
 */
public class VersionCopySchemeExecuteEntity {
    /**
     * Unlike the collections, the scalar fields have no default and stay null until set.
     */
    private Long modelId;
    /**
     * Holds several ids despite the singular name.
     */
    private List<Long> businessModelId = new ArrayList<>();
    /**
     * Holds Dataset objects, not ids.
     */
    private List<Dataset> dateSetList = new ArrayList<>();
    /**
     * version_1, version_1_id and versionName_1 are set separately, and nothing checks that the
     * number, id and name refer to the same version.
     */
    private String version_1;
    private Long version_1_id;
    private String versionName_1;
    /**
     * The _2 side works the same way. Nothing stops both sides from naming the same version.
     */
    private String version_2;
    private Long version_2_id;
    private String versionName_2;
    /**
     * Index i of trial_1, trial_1_ids and trialName_1 is meant to describe one trial. Nothing
     * enforces equal lengths, so code that writes one of these lists must keep the other two in
     * step.
     */
    private List<String> trial_1 = new ArrayList<>();
    private List<Long> trial_1_ids = new ArrayList<>();
    private List<String> trialName_1 = new ArrayList<>();
    /**
     * The _2 trial lists follow the same parallel-index rule as the _1 lists.
     */
    private List<String> trial_2 = new ArrayList<>();
    private List<Long> trial_2_ids = new ArrayList<>();
    private List<String> trialName_2 = new ArrayList<>();
    /**
     * An empty list means no dimension conditions were given.
     */
    private List<VersionCopyConditionDto> versionCopyConditionDtoList = new ArrayList<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getBusinessModelId() {
        return businessModelId;
    }

    /**
     * Keeps the given list itself. Passing null undoes the empty default and makes the getter
     * return null.
     */
    public void setBusinessModelId(List<Long> businessModelId) {
        this.businessModelId = businessModelId;
    }

    public List<Dataset> getDateSetList() {
        return dateSetList;
    }

    public void setDateSetList(List<Dataset> dateSetList) {
        this.dateSetList = dateSetList;
    }

    public String getVersion_1() {
        return version_1;
    }

    public void setVersion_1(String version_1) {
        this.version_1 = version_1;
    }

    public Long getVersion_1_id() {
        return version_1_id;
    }

    public void setVersion_1_id(Long version_1_id) {
        this.version_1_id = version_1_id;
    }

    public String getVersionName_1() {
        return versionName_1;
    }

    public void setVersionName_1(String versionName_1) {
        this.versionName_1 = versionName_1;
    }

    public String getVersion_2() {
        return version_2;
    }

    public void setVersion_2(String version_2) {
        this.version_2 = version_2;
    }

    public Long getVersion_2_id() {
        return version_2_id;
    }

    public void setVersion_2_id(Long version_2_id) {
        this.version_2_id = version_2_id;
    }

    public String getVersionName_2() {
        return versionName_2;
    }

    public void setVersionName_2(String versionName_2) {
        this.versionName_2 = versionName_2;
    }

    public List<String> getTrial_1() {
        return trial_1;
    }

    public void setTrial_1(List<String> trial_1) {
        this.trial_1 = trial_1;
    }

    public List<Long> getTrial_1_ids() {
        return trial_1_ids;
    }

    public void setTrial_1_ids(List<Long> trial_1_ids) {
        this.trial_1_ids = trial_1_ids;
    }

    public List<String> getTrialName_1() {
        return trialName_1;
    }

    public void setTrialName_1(List<String> trialName_1) {
        this.trialName_1 = trialName_1;
    }

    public List<String> getTrial_2() {
        return trial_2;
    }

    public void setTrial_2(List<String> trial_2) {
        this.trial_2 = trial_2;
    }

    public List<Long> getTrial_2_ids() {
        return trial_2_ids;
    }

    public void setTrial_2_ids(List<Long> trial_2_ids) {
        this.trial_2_ids = trial_2_ids;
    }

    public List<String> getTrialName_2() {
        return trialName_2;
    }

    public void setTrialName_2(List<String> trialName_2) {
        this.trialName_2 = trialName_2;
    }

    public List<VersionCopyConditionDto> getVersionCopyConditionDtoList() {
        return versionCopyConditionDtoList;
    }

    public void setVersionCopyConditionDtoList(List<VersionCopyConditionDto> versionCopyConditionDtoList) {
        this.versionCopyConditionDtoList = versionCopyConditionDtoList;
    }
}
