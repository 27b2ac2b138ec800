/*
 * Mutable area setting whose list fields start empty and whose getters return the live lists.
 * FloatInfo records the fixed offsets of each floating row or column.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The setting of one fixed or multi-area: its range, data start, row and column dimensions and
 * floating rows or columns.
 */
public class MultiAreaSetting implements IMultiAreaSetting {

    private String areaRange;

    private String startPosition;

    private List<String> rowdims = new ArrayList<>();

    /**
     * Has no setter: column dimensions are filled through the list that getColdims returns.
     */
    private List<String> coldims = new ArrayList<>();

    /**
     * 1 floats on columns; any other value, including the default 0, floats on rows.
     */
    private int floatOnWhere;

    /**
     * One entry per floating row or column of the area.
     */
    private List<FloatInfo> floatInfos = new ArrayList<>();

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public List<String> getRowdims() {
        return rowdims;
    }

    public void setRowdims(List<String> rowdims) {
        this.rowdims = rowdims;
    }

    @Override
    public List<String> getColdims() {
        return coldims;
    }

    @Override
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }

    @Override
    public List<FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    /**
     * A floating row or column, by its offset from the area's first cell.
     */
    public static class FloatInfo {

        /**
         * Set once in the constructor; both values are offsets from the area's first cell, so
         * (0,0) is that cell itself.
         */
        private final int row_offset;

        private final int col_offset;

        public FloatInfo(int row_offset, int col_offset) {
            this.row_offset = row_offset;
            this.col_offset = col_offset;
        }

        public int getRow_offset() {
            return row_offset;
        }

        public int getCol_offset() {
            return col_offset;
        }
    }
}
