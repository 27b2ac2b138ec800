/*
 * Tests the static area-geometry helpers of fixed templates. The area helper builds a multi-area
 * setting with the given range and row dimensions, start position 1:1, and two float infos with
 * row offsets 3 and 1. The tests check overlap classes, the data-range test, property counting and
 * the row/column delete rule.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.TemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;

class FixTemplateHelperTest {

    private static MultiAreaSetting area(String range, String... rowdims) {
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange(range);
        area.setStartPosition("1:1");
        area.setRowdims(List.of(rowdims));
        area.setFloatInfos(new ArrayList<>(List.of(new MultiAreaSetting.FloatInfo(3, 0), new MultiAreaSetting.FloatInfo(1, 0))));
        return area;
    }

    @Test
    void overlapClassesAndDataRange() {
        // A1:B2 and C1:D2 share rows, giving ROW. A1:B2 and A5:B6 share columns, giving COL. All
        // three areas together give ROWCOL, and areas sharing neither give null.
        assertEquals(FixTemplateHelper.ROW, FixTemplateHelper.checkRowColOverlapOnAreas(List.of(area("A1:B2"), area("C1:D2"))));
        assertEquals(FixTemplateHelper.COL, FixTemplateHelper.checkRowColOverlapOnAreas(List.of(area("A1:B2"), area("A5:B6"))));
        assertEquals(FixTemplateHelper.ROWCOL, FixTemplateHelper.checkRowColOverlapOnAreas(List.of(area("A1:B2"), area("C1:D2"), area("A5:B6"))));
        assertNull(FixTemplateHelper.checkRowColOverlapOnAreas(List.of(area("A1:B2"), area("C5:D6"))));

        TemplateModel model = new TemplateModel();
        model.setAreaRanges(List.of(area("B2:D9")));
        assertTrue(FixTemplateHelper.isInDataRange(2, 2, model));
        assertFalse(FixTemplateHelper.isInDataRange(1, 2, model));
        assertFalse(FixTemplateHelper.isInDataRange(2, 4, model));
        // Counts the properties of the listed dimensions. A has two and X has none, so the count
        // is 2.
        assertEquals(2, FixTemplateHelper.getPropertyCount(Map.of("A", List.of(new PropertyObj(1L, "p", "p"), new PropertyObj(2L, "q", "q"))), List.of("A", "X")));
    }

    @Test
    void rowsMayBeDeletedOnlyWhenSideBySideAreasSpanTheSameRows() {
        List<IMultiAreaSetting> areas = new ArrayList<>(List.of(area("C1:D2", "Account"), area("A1:B2", "Entity")));
        // The pair holds whether rows and whether columns may be deleted. Two areas side by side
        // on rows 1 to 2, both with row dimensions, allow row deletion only.
        assertEquals(Pair.of(true, false), FixTemplateHelper.canDeleteRowCol(areas, null));
        // The call sorts the list in place, moving A1:B2 first. It also sorts each area's float
        // infos by row offset, so offset 1 comes first.
        assertEquals("A1:B2", areas.get(0).getAreaRange());
        assertEquals(1, areas.get(0).getFloatInfos().get(0).getRow_offset());

        // C1:D3 spans one more row than A1:B2, so rows may not be deleted.
        assertEquals(Pair.of(false, false), FixTemplateHelper.canDeleteRowCol(new ArrayList<>(List.of(area("A1:B2"), area("C1:D3"))), null));
        // Same rows, but only one area has a row dimension, and that also forbids deletion.
        assertEquals(Pair.of(false, false), FixTemplateHelper.canDeleteRowCol(new ArrayList<>(List.of(area("A1:B2", "Account"), area("C1:D2"))), null));
    }
}
