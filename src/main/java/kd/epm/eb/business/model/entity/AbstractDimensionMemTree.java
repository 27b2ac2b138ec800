/*
 * In-memory node of a dimension member tree. It carries number, name, aggoprt, isleaf, level, dseq
 * and longnumber, and it holds its children in a list that callers fill through getChildren. A
 * node refers to its parent only by the parent's id, given through setParent. Subclasses may
 * override initSpecialTrees to add members; the base version adds none.
 */
package kd.epm.eb.business.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 维度成员树节点：体系初始化时在内存中构造的成员及其下级。每个新节点在构造时取得新的全局 id。
 */
public abstract class AbstractDimensionMemTree implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Protected, so subclasses can read it directly instead of through getModel.
     */
    protected DynamicObject model;
    /**
     * Held as Object; only a DynamicObject value yields a number from getDimensionNumber.
     */
    private Object dimension;
    /**
     * Assigned by the field initializer, so both constructors get a fresh id and there is no
     * setter to replace it. Deserialization keeps the stored id, because Java does not run field
     * initializers for a Serializable class's own fields.
     */
    private Long id = GlobalIdUtil.genGlobalLongId();
    /**
     * This holds the parent's id, not a reference to the parent node.
     */
    private Long parent;
    private String number;
    private String name;
    private String aggoprt;
    private boolean isleaf;
    private int level;
    private int dseq;
    private String longnumber;
    /**
     * Final and returned live by getChildren, so callers add children to this same list.
     */
    private final List<AbstractDimensionMemTree> children = new ArrayList<>();

    public AbstractDimensionMemTree() {
    }

    public AbstractDimensionMemTree(DynamicObject model, Object dimension) {
        this.model = model;
        this.dimension = dimension;
    }

    /**
     * 生成维度的特殊成员，默认没有
     */
    public void initSpecialTrees() {
    }

    /**
     * 维度编码：维度为数据包时取其编码
     */
    public String getDimensionNumber() {
        // Example: a String dimension gives null, and a DynamicObject dimension gives its "number"
        // field.
        return dimension instanceof DynamicObject ? ((DynamicObject) dimension).getString("number") : null;
    }

    /**
     * 在 tree 及其下级中按编码查找节点，找不到返回 null
     */
    public AbstractDimensionMemTree searchTree(AbstractDimensionMemTree tree, String number) {
        // number must not be null, because equals is called on it. A node whose own number is null
        // does not match.
        if (number.equals(tree.getNumber())) {
            return tree;
        }
        // Searches depth-first in pre-order using only the tree argument. If numbers repeat, the
        // first match in child order wins.
        for (AbstractDimensionMemTree child : tree.getChildren()) {
            AbstractDimensionMemTree found = searchTree(child, number);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public DynamicObject getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public Object getDimension() {
        return dimension;
    }

    public void setDimension(Object dimension) {
        this.dimension = dimension;
    }

    public Long getId() {
        return id;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return children;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }
}
