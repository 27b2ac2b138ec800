/*
 * Implementations supply check, and isDataLock adapts a combination with one member per dimension
 * to it. DataLockService returns its checkers as lambdas over this interface.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.domain.DataLockCheckResult;

/**
 * 数据锁定检查器
 */
public interface IDataLockChecker {

    /**
     * 检查维度成员范围（维度编码 → 成员编码）是否有数据被锁定；未给出的维度视为全部成员
     */
    DataLockCheckResult check(Map<String, Set<String>> memberRange);

    /**
     * 维度成员组合（维度编码 → 成员编码）是否被锁定
     */
    default boolean isDataLock(Map<String, String> members) {
        // Each member becomes a one-element set, so {Entity=E1} turns into {Entity=[E1]}, while
        // dimensions not given stay unrestricted in check. members must not be null, and a null
        // result counts as unlocked.
        Map<String, Set<String>> range = new HashMap<>(members.size());
        members.forEach((dim, number) -> range.put(dim, Collections.singleton(number)));
        DataLockCheckResult result = check(range);
        return result != null && result.isLocked();
    }
}
