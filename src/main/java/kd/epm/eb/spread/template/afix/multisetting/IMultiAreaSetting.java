package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;

/**
 * One fixed or multi-area of a template.
 */
public interface IMultiAreaSetting {

    /**
     * The whole area, such as "A1:D9".
     */
    String getAreaRange();

    /**
     * Where the data starts, as "columnOffset:rowOffset" from the area's first cell.
     */
    String getStartPosition();

    List<String> getRowdims();

    List<String> getColdims();

    /**
     * 1 when the area floats on columns, otherwise on rows.
     */
    int getFloatOnWhere();

    List<MultiAreaSetting.FloatInfo> getFloatInfos();
}
