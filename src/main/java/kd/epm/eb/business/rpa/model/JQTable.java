/*
 * A table's field codes are kept as a list that preserves order and duplicates, next to a
 * code-to-name map. Callers fill both collections through the getters, and nothing keeps the two
 * in step.
 */
package kd.epm.eb.business.rpa.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表定义 xml 中的一张表：字段编码（按顺序）与字段名称（表的编码无人读取，不保存）
 */
public class JQTable {

    private final String name;
    private final List<String> fields = new ArrayList<>(16);
    private final Map<String, String> fieldNames = new LinkedHashMap<>(16);

    public JQTable(String code, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, String> getFieldNames() {
        return fieldNames;
    }
}
