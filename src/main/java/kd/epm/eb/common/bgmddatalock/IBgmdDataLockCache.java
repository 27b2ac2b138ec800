package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.Set;

/**
 * 一个业务模型的数据锁定范围
 */
public interface IBgmdDataLockCache {

    /**
     * 维度成员范围（维度编码 → 成员编码）是否落在锁定范围内；未给出的维度视为全部成员
     */
    boolean isDataLockScope(Map<String, Set<String>> memberRange);
}
