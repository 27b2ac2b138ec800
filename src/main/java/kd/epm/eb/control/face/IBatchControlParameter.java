/*
 * Adds two model ids and a set of bill ids to the control parameter for batch requests;
 * BatchControlParameter stores the ids but discards setNeedMappingData.
 */
package kd.epm.eb.control.face;

import java.util.Set;

/**
 * 多张单据的控制参数
 */
public interface IBatchControlParameter extends IControlParameter {

    void setNeedMappingData(boolean needMappingData);

    Long getBizModelId();

    void setBizModelId(Long bizModelId);

    Long getBussModelId();

    void setBussModelId(Long bussModelId);

    Set<String> getBizIds();

    void setBizIds(Set<String> bizIds);
}
