/*
 * Manages rows of eb_rpa_integration_cell. Each row belongs to both an integration (rpainte) and a
 * sheet. There are bulk deletes by either key, and a copy that clones every cell of one
 * integration under another. The copy reattaches each cell to a sheet through an old-to-new sheet
 * id map, so the new sheets must exist and be in that map before copy runs.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * RPA 集成表格映射下的单元格映射
 */
public class RpaIntegrationCellDao {

    private static final String ENTITY_NAME = "eb_rpa_integration_cell";

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class InnerClass {
        private static final RpaIntegrationCellDao instance = new RpaIntegrationCellDao();
    }

    public static RpaIntegrationCellDao getInstance() {
        return InnerClass.instance;
    }

    private RpaIntegrationCellDao() {
    }

    public void deleteBySheetIds(List<Long> sheetIds) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("sheet", QCP.in, sheetIds)});
    }

    public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("rpainte", QCP.in, rpaIntegrationIds)});
    }

    /**
     * 把旧集成的单元格映射复制到新集成下，所属表格按新旧表格 id 对照换成新表格
     */
    public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId, Map<Long, Long> sheetMappingIds) {
        DynamicObject[] oldCells = BusinessDataServiceHelper.load(ENTITY_NAME, "id",
                new QFilter[]{new QFilter("rpainte", QCP.equals, oldRpaIntegrationId)});
        List<DynamicObject> newCells = new ArrayList<>(oldCells.length);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (DynamicObject oldCell : oldCells) {
            DynamicObject newCell = (DynamicObject) cloneUtils.clone(oldCell);
            // Each clone gets a new global id so it does not share an id with the cell it came
            // from.
            newCell.set("id", GlobalIdUtil.genGlobalLongId());
            newCell.set("rpainte", newRpaIntegrationId);
            // Example: if old sheet 101 maps to 201, the new cell is placed under sheet 201. A
            // sheet missing from the map yields null.
            newCell.set("sheet", sheetMappingIds.get(oldCell.getLong("sheet.id")));
            newCells.add(newCell);
        }
        SaveServiceHelper.save(newCells.toArray(new DynamicObject[0]));
    }
}
