package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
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
        List<String> dims = new ArrayList<>(memberMap.keySet());
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SelectCommandInfo select = new SelectCommandInfo();
        select.getDimensions().addAll(dims);
        select.getMeasures().add(measure);
        select.setExcludeNull(true);
        for (String dim : dims) {
            Set<String> numbers = new LinkedHashSet<>(memberMap.get(dim));
            for (String number : memberMap.get(dim)) {
                for (Member leaf : modelCache.getMember(dim, null, number, RangeEnum.ALL_DETAIL.getIndex())) {
                    numbers.add(leaf.getNumber());
                }
            }
            select.addFilter(dim, numbers.toArray(new String[0]));
        }
        SaveCommandInfo save = new SaveCommandInfo();
        save.getDimensions().addAll(dims);
        save.getMeasures().add(measure);
        ShrekIdCodeUtils.setTraceInfo(save, null);

        OlapConnection conn = ConnectionManager.getInstance().getConnection(cube, cube);
        OlapDataReader reader = null;
        try {
            conn.Open();
            reader = new OlapCommand(conn, select).ExecuteReader();
            OlapDataWriter writer = new OlapCommand(conn, save).CreateWriter();
            Object[] row = new Object[dims.size() + 1];
            while (reader.next()) {
                reader.getValues(row);
                // 写入空值即删除
                row[0] = null;
                writer.setValues(row);
            }
            writer.flush();
        } finally {
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(conn);
        }
    }
}
