/*
 * Works on the rectangular areas of a fixed template, each given as an A1-style "start:end" range
 * that ExcelUtils.pos2Point turns into points, where x is the column and y the row. It finds the
 * area that holds a cell and checks whether the cell lies at or past the area's data start. It
 * also counts dimension properties and classifies how areas overlap. sortAreas and canDeleteRowCol
 * build on checkRowColOverlapOnAreas and isOnSameLine: the areas are first ordered, then adjacent
 * areas are compared to decide whether rows or columns can be deleted. Sorting changes the
 * caller's lists in place.
 */
package kd.epm.eb.business.template;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;

import org.apache.commons.lang3.tuple.Pair;

public class FixTemplateHelper {

    /**
     * These are the overlap kinds returned by checkRowColOverlapOnAreas, which returns null when
     * there is no overlap.
     */
    public static final String ROW = "row";
    public static final String COL = "col";
    public static final String ROWCOL = "rowcol";  //行列都有

    /**
     * 	检验是否在数据区域内
     * @param row
     * @param col
     * @return
     */
    public static boolean isInDataRange(int row, int col, ITemplateModel templateModel) {
        IMultiAreaSetting area = getAreaSettingOnRowCol(row, col, templateModel.getAreaRanges());
        if(area == null) {
            return false;
        } else {
            String areaRange = area.getAreaRange();
            String startPosition = area.getStartPosition();

            // 获取实际数据位置
            Point startPoint = getAbsolutePosPoint(areaRange, startPosition);
            if(startPoint == null) {
                return false;
            }

            return row >= startPoint.y && col >= startPoint.x;
        }
    }


    /**
     * 	获取行列所在的区域
     * @param row
     * @param col
     * @param areaSettings
     * @return
     */
    public static IMultiAreaSetting getAreaSettingOnRowCol(int row, int col, List<IMultiAreaSetting> areaSettings) {
        // Areas are tested in list order, and the first whose inclusive bounds contain the cell is
        // returned. Areas with a null range, or a range that does not split into two parts, are
        // skipped.
        if(areaSettings == null || areaSettings.isEmpty()) {
            return null;
        }

        for(IMultiAreaSetting area : areaSettings) {
            if(area.getAreaRange() == null) {
                continue;
            }

            String[] startEndPos = area.getAreaRange().split(":");
            if(startEndPos.length == 2) {
                Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
                Point endPoint = ExcelUtils.pos2Point(startEndPos[1]);

                if(row >= startPoint.y && row <= endPoint.y && col >= startPoint.x && col <= endPoint.x) {
                    return area;
                }
            }
        }

        return null;
    }



    /**
     * 	追加关联区域，得到实际区域开始位置
     * @param areaRange
     * @param relatedPosition
     * @return
     */
    public static Point getAbsolutePosPoint(String areaRange, String relatedPosition) {
        if(StringUtils.isEmpty(areaRange) || StringUtils.isEmpty(relatedPosition)) {
            return null;
        }

        // relatedPosition is "xOffset:yOffset". For an area starting at point (2,3) and
        // relatedPosition "1:4", the result is (3,7). Non-numeric parts make Integer.parseInt
        // throw NumberFormatException.
        String[] startEndPos = areaRange.split(":");
        String[] relatedPos = relatedPosition.split(":");
        if(startEndPos.length != 2 || relatedPos.length != 2) {
            return null;
        } else {
            Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);
            Point dataPoint = new Point(Integer.parseInt(relatedPos[0]), Integer.parseInt(relatedPos[1]));

            return new Point(dataPoint.x + startPoint.x,  dataPoint.y + startPoint.y);
        }
    }

    /**
     * 	统计指定维度的属性数量
     * @param propertyMap
     * @param dims
     * @return
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dims) {
        // Dimensions missing from the map add nothing. For example, a map of A with two properties
        // and B with one, queried with dims [A, C], gives 2.
        int count = 0;
        if(propertyMap == null || propertyMap.size() == 0) {
            return count;
        }

        for(String dim : dims) {
            if(propertyMap.get(dim) != null) {
                count += propertyMap.get(dim).size();
            }
        }

        return count;
    }


    /**
     *  判断两个区域是否在同一行或列上
     */
    public static boolean isOnSameLine(IMultiAreaSetting area1, IMultiAreaSetting area2, boolean isRow) {
        if(area1 == null || area2 == null) {
            return false;
        }

        int rowDims1 = area1.getRowdims().size();
        int colDims1 = area1.getColdims().size();
        int rowDims2 = area2.getRowdims().size();
        int colDims2 = area2.getColdims().size();
        // Areas that float differently, or that have different row (or column) dimension counts on
        // the compared axis, never share a line.
        if((isRow && rowDims1 != rowDims2) || (!isRow && colDims1 != colDims2) || area1.getFloatOnWhere() != area2.getFloatOnWhere()) {
            return false;
        }

        String[] range1 = area1.getAreaRange().split(":");
        String[] range2 = area2.getAreaRange().split(":");

        Point startPoint1 = ExcelUtils.pos2Point(range1[0]);
        Point startPoint2 = ExcelUtils.pos2Point(range2[0]);
        Point endPoint1 = ExcelUtils.pos2Point(range1[1]);
        Point endPoint2 = ExcelUtils.pos2Point(range2[1]);

        // Row mode needs identical first and last rows, and column mode identical first and last
        // columns. A partial overlap returns false.
        if(isRow) {
            return startPoint1.y == startPoint2.y && endPoint1.y == endPoint2.y;
        } else {
            return startPoint1.x == startPoint2.x && endPoint1.x == endPoint2.x;
        }
    }


    /**
     *  判断配置的所有固定区域的行与列是否有重叠
     * @param areaSettings
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areaSettings) {
        if(areaSettings == null || areaSettings.size() < 2) {
            return null;
        }

        boolean rowOverlap = false;
        boolean colOverlap = false;
        // Each pair is compared once. The flags accumulate across pairs, so ROWCOL can come from a
        // single intersecting pair, or from one pair sharing rows and another sharing columns.
        for(int i = 0; i < areaSettings.size(); ++i) {
            for(int j = i+1; j < areaSettings.size(); ++j) {
                String[] startEndPos1 = areaSettings.get(i).getAreaRange().split(":");
                String[] startEndPos2 = areaSettings.get(j).getAreaRange().split(":");

                Point startPoint1 = ExcelUtils.pos2Point(startEndPos1[0]);
                Point endPoint1 = ExcelUtils.pos2Point(startEndPos1[1]);
                Point startPoint2 = ExcelUtils.pos2Point(startEndPos2[0]);
                Point endPoint2 = ExcelUtils.pos2Point(startEndPos2[1]);

                // Inclusive interval test: rows 1-5 and 5-8 overlap, while rows 1-4 and 5-8 do
                // not.
                if(startPoint1.y <= endPoint2.y && endPoint1.y >= startPoint2.y) {
                    rowOverlap = true;
                }

                if(startPoint1.x <= endPoint2.x && endPoint1.x >= startPoint2.x) {
                    colOverlap = true;
                }

                if(rowOverlap && colOverlap) {
                    return ROWCOL;
                }
            }
        }

        // ROW means some areas share rows but none share columns; COL means the reverse.
        return rowOverlap && colOverlap ? ROWCOL : (rowOverlap ? ROW : (colOverlap ? COL : null));
    }


    /**
     * 	按区域位置从小到大进行排序
     * @param areaSettings
     */
    public static void sortAreas(List<IMultiAreaSetting> areaSettings) {
        if(areaSettings == null || areaSettings.size() == 0) {
            return;
        }

        // Areas that share only columns are ordered by start row. In every other case, including
        // ROW, ROWCOL or no overlap, they are ordered by start column.
        if(areaSettings.size() > 1) {
            String overlapType = checkRowColOverlapOnAreas(areaSettings);
            if(COL.equals(overlapType)) {
                areaSettings.sort(Comparator.comparingInt(a -> ExcelUtils.pos2Point(a.getAreaRange().split(":")[0]).y));
            } else {
                areaSettings.sort(Comparator.comparingInt(a -> ExcelUtils.pos2Point(a.getAreaRange().split(":")[0]).x));
            }
        }

        areaSettings.forEach(a -> {
            List<MultiAreaSetting.FloatInfo> floatInfos = a.getFloatInfos();
            if(floatInfos != null && floatInfos.size() > 1) {
                // Float entries are ordered by column offset when floatOnWhere is 1, and by row
                // offset otherwise.
                if(a.getFloatOnWhere() == 1) {
                    floatInfos.sort(Comparator.comparingInt(MultiAreaSetting.FloatInfo::getCol_offset));
                } else {
                    floatInfos.sort(Comparator.comparingInt(MultiAreaSetting.FloatInfo::getRow_offset));
                }
            }
        });
    }


    /**
     * 	判断模型是否可以进行行列调整
     * @param areaSettings
     * @param templateModel
     * @return
     */
    public static Pair<Boolean, Boolean> canDeleteRowCol(List<IMultiAreaSetting> areaSettings, ITemplateModel templateModel) {
        // Returns the pair (rows deletable, columns deletable); an empty or single-area list gives
        // (false, false).
        boolean deleteRow = false, deleteCol = false;
        if(areaSettings.size() > 1) {
            sortAreas(areaSettings);
            String overlapType = checkRowColOverlapOnAreas(areaSettings);
            if(COL.equals(overlapType)) {
                deleteCol = true;
            } else if(ROW.equals(overlapType)){
                deleteRow = true;
            }

            // At most one flag is true here. It survives only if every adjacent pair passes
            // isOnSameLine, and the first mismatch clears it and ends the loop. For example, two
            // areas side by side that both span rows 2-6, with equal row dimension counts and
            // float setting, give (true, false).
            if(deleteCol || deleteRow) {
                for(int i = 0; i < areaSettings.size() - 1; ++i) {
                    if(deleteRow) {
                        deleteRow = isOnSameLine(areaSettings.get(i), areaSettings.get(i+1), true);
                        if(!deleteRow) {
                            break;
                        }
                    }

                    if(deleteCol) {
                        deleteCol = isOnSameLine(areaSettings.get(i), areaSettings.get(i+1), false);
                        if(!deleteCol) {
                            break;
                        }
                    }
                }
            }
        }

        return Pair.of(deleteRow, deleteCol);
    }

}
