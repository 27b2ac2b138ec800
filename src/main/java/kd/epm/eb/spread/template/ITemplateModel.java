package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * The spread model of one template, as the template designer holds it.
 */
public interface ITemplateModel {

    Long getTemplateId();

    Long getModelId();

    /**
     * The fixed or multi-areas of the template, each with its range such as "A1:D9".
     */
    List<IMultiAreaSetting> getAreaRanges();

    /**
     * The formulas of the template, keyed by cell such as "B3".
     */
    Map<String, String> getFormulaMap();
}
