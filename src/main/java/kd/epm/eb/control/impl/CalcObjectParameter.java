/*
 * Holds the input of one calculation in one of two forms: a single bill object, whose entity type
 * name and operation go to the base class, or lists of maps from an external system with optional
 * write-off upstream rows, where the base class gets null for both. Each constructor sets the
 * other form's fields to null.
 */
package kd.epm.eb.control.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按单据对象，或按外部系统传入的数据（每个 map 一条：id、bostype、entryId 及各字段值）计算
 */
public class CalcObjectParameter extends AbstractCalcParameter {

    private final DynamicObject bizObject;
    private final List<Map<String, Object>> bizObjMaps;
    private final List<Map<String, Object>> writeoffMaps;

    public CalcObjectParameter(DynamicObject bizObject, String operation) {
        // A null bill object passes a null entity name to the base class instead of calling
        // getDataEntityType on null.
        super(bizObject == null ? null : bizObject.getDataEntityType().getName(), operation);
        this.bizObject = bizObject;
        this.bizObjMaps = null;
        this.writeoffMaps = null;
    }

    public CalcObjectParameter(List<Map<String, Object>> bizObjMaps) {
        // Delegates with no write-off rows, so getWriteoffMaps returns null.
        this(bizObjMaps, null);
    }

    /**
     * @param writeoffMaps 核销的上游数据，格式同 bizObjMaps
     */
    public CalcObjectParameter(List<Map<String, Object>> bizObjMaps, List<Map<String, Object>> writeoffMaps) {
        super(null, null);
        this.bizObject = null;
        this.bizObjMaps = bizObjMaps;
        this.writeoffMaps = writeoffMaps;
    }

    public DynamicObject getBizObject() {
        return bizObject;
    }

    public List<Map<String, Object>> getBizObjMaps() {
        return bizObjMaps;
    }

    public List<Map<String, Object>> getWriteoffMaps() {
        return writeoffMaps;
    }
}
