/*
 * Immutable outcome of one lock check, with all three fields fixed at construction.
 * DataLockService fills lockedSchemeId and lockedMemberRange only when locked is true and passes
 * null for both otherwise, so callers should test isLocked() before reading them.
 */
package kd.epm.eb.common.bgmddatalock.domain;

import java.util.Map;
import java.util.Set;

/**
 * 数据锁定检查结果：是否锁定，锁定的方案和范围
 */
public class DataLockCheckResult {

    private final boolean locked;
    private final Long lockedSchemeId;
    private final Map<String, Set<String>> lockedMemberRange;

    public DataLockCheckResult(boolean locked, Long lockedSchemeId, Map<String, Set<String>> lockedMemberRange) {
        this.locked = locked;
        this.lockedSchemeId = lockedSchemeId;
        this.lockedMemberRange = lockedMemberRange;
    }

    public boolean isLocked() {
        return locked;
    }

    public Long getLockedSchemeId() {
        return lockedSchemeId;
    }

    public Map<String, Set<String>> getLockedMemberRange() {
        return lockedMemberRange;
    }
}
