/*
 * Collects float-query results as rows, each a list of member numbers for the float dimensions.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.List;

/**
 * 浮动查询的结果：有数的浮动维度成员组合
 */
public class FloatRows {

    private final List<FloatRow> floatRows = new ArrayList<>(16);

    public List<FloatRow> getFloatRows() {
        // The class has no add method, so rows are added through this returned live list.
        return floatRows;
    }

    /**
     * 一行：浮动维度的成员，与请求的浮动维度同序
     */
    public static class FloatRow {

        private final List<String> colItems;

        public FloatRow(List<String> colItems) {
            this.colItems = colItems;
        }

        public List<String> getColItems() {
            return colItems;
        }
    }
}
