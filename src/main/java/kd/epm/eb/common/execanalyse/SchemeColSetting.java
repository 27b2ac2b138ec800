/*
 * Holds one analysis-scheme column. Its id, number, type and visibility are fixed at construction,
 * while the formula and the dimension-to-member map are filled in afterwards. Identity in sets and
 * maps rests on id and number alone.
 */
package kd.epm.eb.common.execanalyse;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 分析方案的一列：列 id（eb_execcolentity）、编码、类型、是否显示；
 * 公式列带公式（JSON，expr 为表达式，fm 为显示格式），数值列带取值的维度成员
 */
public class SchemeColSetting {

    private final Long id;
    private final String number;
    private final SchemeColType colType;
    private final boolean show;
    private String formula;
    /**
     * Starts empty and is changed in place through getDataMap. It is left out of equals and
     * hashCode, so filling it after the object is in a hash set does not change its bucket.
     */
    private final Map<String, String> dataMap = new HashMap<>(16);

    public SchemeColSetting(Long id, String number, SchemeColType colType, boolean show) {
        this.id = id;
        this.number = number;
        this.colType = colType;
        this.show = show;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public SchemeColType getColType() {
        return colType;
    }

    public boolean getShow() {
        return show;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /** 数值列：维度编码 → 成员编码 */
    public Map<String, String> getDataMap() {
        return dataMap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SchemeColSetting)) {
            return false;
        }
        SchemeColSetting other = (SchemeColSetting) o;
        // Two settings with the same id and number are equal even if their type, visibility or
        // formula differ. A null argument fails the instanceof check and gives false.
        return Objects.equals(id, other.id) && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number;
    }
}
