/*
 * Deletes cube data in three steps. It widens each dimension's requested members with their detail
 * members from the model cache, selects the existing rows in that range, and writes null over each
 * row. One shared instance is handed out by getInstance.
 */
package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 立方数据的读写
 */
public class BgmdShrekDao {

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /**
     * 删除各维度成员组合范围内的数据；上级成员代表其下的明细成员
     */
    public void delete(Model model, String cube, Map<String, Set<String>> memberMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        // LinkedHashMap keeps memberMap's dimension order, and that order later becomes the
        // writer's column order.
        Map<String, Set<String>> range = new LinkedHashMap<>(memberMap.size());
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            // Each dimension keeps its requested numbers and gains every member that the cache
            // returns for ALL_DETAIL, so a parent number also covers its leaves. The LinkedHashSet
            // drops duplicates and keeps insertion order.
            Set<String> numbers = new LinkedHashSet<>(entry.getValue());
            for (String number : entry.getValue()) {
                for (Member leaf : modelCache.getMember(entry.getKey(), null, number, RangeEnum.ALL_DETAIL.getIndex())) {
                    numbers.add(leaf.getNumber());
                }
            }
            range.put(entry.getKey(), numbers);
        }
        List<Object[]> rows = ShrekOlapUtils.select(cube, range);
        // The writer gets the same dimension list that the select used, so each metas array lines
        // up with its columns. Try-with-resources closes the writer even when a write fails.
        try (IShrekSave writer = ShrekOlapUtils.openWriter(cube, new ArrayList<>(range.keySet()), false, null)) {
            for (Object[] row : rows) {
                // Skips the first column of each selected row and keeps the rest as member
                // numbers; for example, [v,a,b] gives [a,b].
                String[] metas = new String[row.length - 1];
                System.arraycopy(row, 1, metas, 0, metas.length);
                // 写入空值即删除
                writer.add(metas, null);
            }
        }
    }
}
