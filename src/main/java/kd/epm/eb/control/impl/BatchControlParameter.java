/*
 * Adds batch fields on top of ControlParameter: two model ids and a set of bill ids, stored
 * without checks.
 */
package kd.epm.eb.control.impl;

import java.util.Set;

import kd.epm.eb.control.face.IBatchControlParameter;

/**
 * 多张单据的控制参数（是否需要映射数据的标记无人读取，不保存）
 */
public class BatchControlParameter extends ControlParameter implements IBatchControlParameter {

    private Long bizModelId;
    private Long bussModelId;
    private Set<String> bizIds;

    /**
     * The body is empty, so the value passed is discarded.
     */
    @Override
    public void setNeedMappingData(boolean needMappingData) {
    }

    @Override
    public Long getBizModelId() {
        return bizModelId;
    }

    @Override
    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    @Override
    public Long getBussModelId() {
        return bussModelId;
    }

    @Override
    public void setBussModelId(Long bussModelId) {
        this.bussModelId = bussModelId;
    }

    @Override
    public Set<String> getBizIds() {
        // Returns the stored set itself. The setter also keeps the caller's reference, so later
        // changes to that set show here.
        return bizIds;
    }

    @Override
    public void setBizIds(Set<String> bizIds) {
        this.bizIds = bizIds;
    }
}
