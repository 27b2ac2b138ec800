/*
 * Sorts report column keys into lists by how each column gets its value. Maps link balance columns
 * to their control columns, columns to their member key and formula columns to formula ids. The
 * lists keep insertion order, and only the balance list refuses duplicates. addControlCol also
 * registers the balance column, so callers need not add it first.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表列按取值方式的分组。列以其列 key（如 entryentity_p1_budget）记录。
 */
public class AnalyseColTypeGroup {

    private final List<String> dataCols = new ArrayList<>(16);
    private final List<String> preFormulaCols = new ArrayList<>(16);
    private final List<String> balanceCols = new ArrayList<>(16);
    private final List<String> formulaCols = new ArrayList<>(16);
    private final List<String> defCols = new ArrayList<>(16);
    private final List<String> numCols = new ArrayList<>(16);
    private final List<String> otherCols = new ArrayList<>(16);
    /** 余额列 key → (控制列类型编码 → 控制列 key) */
    private final Map<String, Map<String, String>> controlCols = new LinkedHashMap<>(16);
    /** 列 key → 列维度成员所在的 key（如 p1） */
    private final Map<String, String> colMemberMap = new HashMap<>(16);
    /** 公式列 key → 公式列 id */
    private final Map<String, Long> formulaMap = new HashMap<>(16);

    public void addDataCol(String key) {
        // There is no duplicate check in this or the other plain add methods: a key added twice
        // appears twice.
        dataCols.add(key);
    }

    public void addPreFormulaCol(String key) {
        preFormulaCols.add(key);
    }

    public void addBalanceCol(String key) {
        // The contains guard keeps balance keys unique. It is a linear scan over the list.
        if (!balanceCols.contains(key)) {
            balanceCols.add(key);
        }
    }

    public void addFormulaCol(String key) {
        formulaCols.add(key);
    }

    public void addFormulaInfo(String key, long formulaId) {
        // Adding a repeated key overwrites the earlier formula id.
        formulaMap.put(key, formulaId);
    }

    public void addDefCols(String key) {
        defCols.add(key);
    }

    public void addNumCols(String key) {
        numCols.add(key);
    }

    public void addOtherCol(String key) {
        otherCols.add(key);
    }

    public void addColMember(String key, String member) {
        // Adding a repeated key overwrites the earlier member key.
        colMemberMap.put(key, member);
    }

    /**
     * 控制列取自它所在余额列的余额，因此同时登记余额列
     */
    public void addControlCol(String balanceKey, String colKey, SchemeColSetting colSetting) {
        addBalanceCol(balanceKey);
        // The inner map is keyed by the setting's number, so two control columns of the same type
        // under one balance column keep only the later key. For example, two control_occupy
        // columns under entryentity_p1_balance leave just the second key.
        controlCols.computeIfAbsent(balanceKey, k -> new LinkedHashMap<>(16)).put(colSetting.getNumber(), colKey);
    }

    public List<String> getDataCols() {
        return dataCols;
    }

    public List<String> getPreFormulaCols() {
        return preFormulaCols;
    }

    public List<String> getBalanceCols() {
        return balanceCols;
    }

    public List<String> getFormulaCols() {
        return formulaCols;
    }

    public List<String> getDefCols() {
        return defCols;
    }

    public List<String> getNumCols() {
        return numCols;
    }

    public Map<String, Map<String, String>> getControlCols() {
        return controlCols;
    }

    public Map<String, String> getColMemberMap() {
        return colMemberMap;
    }

    public Map<String, Long> getFormulaMap() {
        return formulaMap;
    }
}
