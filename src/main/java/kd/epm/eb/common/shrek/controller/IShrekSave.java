package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;

/**
 * olap 写入器
 */
public interface IShrekSave extends AutoCloseable {

    /**
     * 按维度顺序的成员编码写入一个值
     */
    void add(String[] metas, BigDecimal value);

    /**
     * 提交并关闭
     */
    @Override
    void close();
}
