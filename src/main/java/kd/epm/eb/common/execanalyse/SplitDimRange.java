/*
 * Collects the member ranges of one split query. Callers add one range per row dimension in
 * row-dimension order, so getMemberRange(i) addresses the i-th dimension.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次拆分查询的范围：按行维度顺序，每个维度一个成员范围
 */
public class SplitDimRange {

    private final List<SplitMemberRange> memberRanges = new ArrayList<>(16);

    public void addMemberRange(SplitMemberRange memberRange) {
        memberRanges.add(memberRange);
    }

    /**
     * Throws IndexOutOfBoundsException when fewer than index+1 ranges were added.
     */
    public SplitMemberRange getMemberRange(int index) {
        return memberRanges.get(index);
    }

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }
}
