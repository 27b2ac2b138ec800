/*
 * Implemented by member trees that create special members during model initialisation.
 */
package kd.epm.eb.model.interfaces;

/**
 * 需要在体系初始化时生成特殊成员的维度成员树
 */
public interface IInitSpecialTree {

    void initSpecialTrees();
}
