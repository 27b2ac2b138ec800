package kd.epm.eb.business.rpa.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表定义 xml 中的一张报表（report 或 unitcat 元素），按小写编码持有其表
 */
public class JQReport {

    private final String code;
    private final String name;
    private final String desc;
    private final Map<String, JQTable> tables = new LinkedHashMap<>(16);

    public JQReport(String code, String name, String desc) {
        this.code = code;
        this.name = name;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public Map<String, JQTable> getTables() {
        return tables;
    }
}
