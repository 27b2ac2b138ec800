/*
 * Builds a BGCell from a query row laid out as the value first, followed by member numbers.
 */
package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单元格构造
 */
public class BGCells {

    /**
     * row[0] 为值，其后按 dims 顺序为成员编码
     */
    public static BGCell of(Object[] row, List<String> dims) {
        Map<String, String> memberMap = new HashMap<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            // For dims (A,B) and row (5,"x",null), this yields {A=x, B=null} with value 5. The row
            // needs at least dims.size()+1 entries.
            memberMap.put(dims.get(i), row[i + 1] == null ? null : row[i + 1].toString());
        }
        return new BGCell(memberMap, row[0]);
    }
}
