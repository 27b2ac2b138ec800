/*
 * Decides whether one combination of dimension members is allowed, given a map from restricted
 * dimension number to permitted member ids. Both check methods walk the combination and pass each
 * flagged dimension to one shared lookup. A dimension missing from the map always passes, so an
 * empty map allows every combination.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.perm.PermMemberItem;

/**
 * 按维度校验成员权限：受限维度的成员须在用户有权的成员中，不受限的维度不校验
 */
public class DimMemberPermChecker {

    /** 受限的维度 → 有权的成员 id */
    private final Map<String, Set<Long>> permMemberIds;

    public DimMemberPermChecker(Map<String, Set<Long>> permMemberIds) {
        this.permMemberIds = permMemberIds;
    }

    /**
     * An empty map means no dimension is restricted.
     */
    public boolean hasAllPerm() {
        return permMemberIds.isEmpty();
    }

    /**
     * Returns false at the first flagged dimension whose member id is not permitted. Items with
     * isCheck false are never looked up, and an empty input passes.
     */
    public boolean checkPerm(Map<String, PermMemberItem> memberItems) {
        for (Map.Entry<String, PermMemberItem> entry : memberItems.entrySet()) {
            PermMemberItem item = entry.getValue();
            if (item.isCheck() && !hasPerm(entry.getKey(), item.getMember().getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same walk as checkPerm, but for MemberItem, which holds the member id directly.
     */
    public boolean check(Map<String, MemberItem> memberItems) {
        for (Map.Entry<String, MemberItem> entry : memberItems.entrySet()) {
            MemberItem item = entry.getValue();
            if (item.isCheck() && !hasPerm(entry.getKey(), item.getMemberId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: with map {A:{1,2}}, (A,3) fails, (A,1) passes, and (B,9) passes because B is not
     * restricted.
     */
    private boolean hasPerm(String dimNumber, Long memberId) {
        Set<Long> memberIds = permMemberIds.get(dimNumber);
        return memberIds == null || memberIds.contains(memberId);
    }
}
