/*
 * The tables map is live and keeps insertion order. Callers add tables through getTables, and
 * iteration follows the order in which tables were added.
 */
package kd.epm.eb.business.rpa.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表定义 xml 中的一张报表（report 或 unitcat 元素），按小写编码持有其表（编码与描述无人读取，不保存）
 */
public class JQReport {

    private final String name;
    private final Map<String, JQTable> tables = new LinkedHashMap<>(16);

    public JQReport(String code, String name, String desc) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, JQTable> getTables() {
        return tables;
    }
}
