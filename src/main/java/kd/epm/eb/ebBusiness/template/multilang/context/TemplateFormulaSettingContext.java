package kd.epm.eb.ebBusiness.template.multilang.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The formula texts the template designer changed since the last save, held in the page cache
 * until the template is saved: per cell the text in each language, and the cells whose texts were
 * removed.
 */
public class TemplateFormulaSettingContext implements Serializable {

    private Map<String, Map<String, String>> multiLangMap = new HashMap<>();

    private Set<String> delCells = new HashSet<>();

    public Map<String, Map<String, String>> getMultiLangMap() {
        return multiLangMap;
    }

    public void setMultiLangMap(Map<String, Map<String, String>> multiLangMap) {
        this.multiLangMap = multiLangMap;
    }

    public Set<String> getDelCells() {
        return delCells;
    }

    public void setDelCells(Set<String> delCells) {
        this.delCells = delCells;
    }
}
