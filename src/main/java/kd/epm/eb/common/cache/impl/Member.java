/*
 * Holds one member's place in a single tree: its parent and children links plus loaded or derived
 * attributes. The fields are package-private, and Dimension fills them in while loading and
 * arranging.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员，在一棵成员树（维度本身或某个视图）中的位置
 */
public class Member extends BaseCache {
    private static final long serialVersionUID = 1L;

    /**
     * Null for a root, which makes getParentNumber return null.
     */
    Member parent;
    /**
     * Sorted by seq in place once arrange has run.
     */
    final List<Member> children = new ArrayList<>();
    String longNumber;
    int level;
    int seq;
    boolean leaf;
    String aggType;
    Long datasetId;
    int decimalnum;

    Member(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    public String getLongNumber() {
        return longNumber;
    }

    public int getLevel() {
        return level;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String getAggType() {
        return aggType;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public int getDecimalnum() {
        return decimalnum;
    }
}
