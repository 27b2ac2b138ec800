package kd.epm.eb.common.utils;

/**
 * Sheet cell positions.
 */
public class ExcelUtils {

    /**
     * "A1" gives (0,0) and "AB12" gives (27,11): the letters name the column, the digits the row.
     */
    public static Point pos2Point(String pos) {
        int col = 0;
        int i = 0;
        for (; i < pos.length() && Character.isLetter(pos.charAt(i)); i++) {
            col = col * 26 + (Character.toUpperCase(pos.charAt(i)) - 'A' + 1);
        }
        return new Point(col - 1, Integer.parseInt(pos.substring(i)) - 1);
    }
}
