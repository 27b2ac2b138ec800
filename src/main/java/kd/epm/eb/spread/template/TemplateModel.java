/*
 * Mutable template model whose collections start empty, so the getters return non-null values
 * until a setter passes null. Setters keep the given objects without copying.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * The template designer's spread model of one template.
 */
public class TemplateModel implements ITemplateModel {

    private Long templateId;

    private Long modelId;

    /**
     * The getter returns this live list, so callers can add areas in place.
     */
    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();

    /**
     * Also returned live, so formulas can be added in place.
     */
    private Map<String, String> formulaMap = new HashMap<>();

    @Override
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges;
    }

    @Override
    public Map<String, String> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, String> formulaMap) {
        this.formulaMap = formulaMap;
    }
}
