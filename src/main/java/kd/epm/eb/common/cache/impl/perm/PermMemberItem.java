/*
 * Pairs a member from the model cache with a flag saying whether its dimension takes part in the
 * permission check; both are fixed at construction.
 */
package kd.epm.eb.common.cache.impl.perm;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 权限校验的一个维度成员（取自体系缓存）；check 为 false 时该维度不参与校验
 */
public class PermMemberItem {

    private final boolean check;
    private final Member member;

    public PermMemberItem(boolean check, Member member) {
        this.check = check;
        this.member = member;
    }

    public boolean isCheck() {
        return check;
    }

    public Member getMember() {
        return member;
    }
}
