/*
 * Immutable pair of a member id and a flag for whether it takes part in
 * DimMemberPermChecker.check.
 */
package kd.epm.eb.common.permission.membPerm;

/**
 * 权限校验的一个维度成员（按 id）；check 为 false 时该维度不参与校验
 */
public class MemberItem {

    private final boolean check;
    private final Long memberId;

    public MemberItem(boolean check, Long memberId) {
        this.check = check;
        this.memberId = memberId;
    }

    public boolean isCheck() {
        return check;
    }

    public Long getMemberId() {
        return memberId;
    }
}
