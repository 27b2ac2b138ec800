/*
 * Holds an immutable inclusive pair of member indexes for one dimension in a split query, plus a
 * flag for taking every member.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 一个维度在一次拆分查询中的成员下标范围（含首尾），containAll 表示取全部成员
 */
public class SplitMemberRange {

    private final int start;
    private final int end;
    private final boolean containAll;

    public SplitMemberRange(int start, int end, boolean containAll) {
        this.start = start;
        // Start and end are stored as given; nothing here checks that start is at most end.
        this.end = end;
        this.containAll = containAll;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isContainAll() {
        return containAll;
    }
}
