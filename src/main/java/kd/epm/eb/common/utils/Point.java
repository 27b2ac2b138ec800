package kd.epm.eb.common.utils;

/**
 * A sheet cell: x is the column, y is the row, both counted from 0.
 */
public class Point {

    public int x;

    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
