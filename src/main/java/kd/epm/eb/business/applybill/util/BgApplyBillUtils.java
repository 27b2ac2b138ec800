package kd.epm.eb.business.applybill.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.servicehelper.EbOlapServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

/**
 * 预算申请取数工具：从立方按成员组合取单元格
 */
public class BgApplyBillUtils {

    private static final BgApplyBillUtils instance = new BgApplyBillUtils();

    public static BgApplyBillUtils getInstance() {
        return instance;
    }

    /**
     * 单元格的键：第一位为度量，其后为各维度的成员（按 dimensionList 的顺序）
     */
    public MembersKey getMembersKey(Map<String, String> memberMap, String[] dimensionList) {
        Object[] keys = new Object[dimensionList.length + 1];
        keys[0] = FacTabFieldDefEnum.FIELD_MONEY.getField();
        for (int i = 0; i < dimensionList.length; i++) {
            keys[i + 1] = memberMap.get(dimensionList[i]);
        }
        return new MembersKey(keys);
    }

    /**
     * 取数据集各维度成员交叉组合中有数的单元格（上级成员为其明细之和）。
     * dataKeyList 的第 d 个集合记下有数的行维度前 d+1 个成员（以 ! 连接），如 E1!A1。
     */
    public Map<MembersKey, IKDCell> queryOlapData_new(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                    Map<String, Set<String>> queryParam, List<Set<String>> dataKeyList,
                                                    List<String> rowDimKeys) {
        String[] dimensions = modelCacheHelper.getDimensionNums(datasetId);
        SelectCommandInfo info = new SelectCommandInfo();
        info.getMeasures().add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        for (String dimension : dimensions) {
            info.getDimensions().add(dimension);
            Set<String> members = queryParam.get(dimension);
            if (members != null) {
                info.addFilter(dimension, members.toArray(new String[0]));
            }
        }
        while (dataKeyList.size() < rowDimKeys.size()) {
            dataKeyList.add(new HashSet<>(16));
        }
        Map<MembersKey, IKDCell> cells = new HashMap<>(16);
        Map<String, Object> data = EbOlapServiceHelper.queryData(info, modelCacheHelper.getModelobj().getNumber());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String[] members = entry.getKey().split(EbOlapServiceHelper.OLAPDATASEPARATION, -1);
            Object[] keys = new Object[dimensions.length + 1];
            keys[0] = FacTabFieldDefEnum.FIELD_MONEY.getField();
            System.arraycopy(members, 0, keys, 1, members.length);
            cells.put(new MembersKey(keys), new KDCell(entry.getValue()));

            StringBuilder prefix = new StringBuilder();
            for (int d = 0; d < rowDimKeys.size(); d++) {
                if (d > 0) {
                    prefix.append('!');
                }
                prefix.append(members[indexOf(dimensions, rowDimKeys.get(d))]);
                dataKeyList.get(d).add(prefix.toString());
            }
        }
        return cells;
    }

    private static int indexOf(String[] dimensions, String dimension) {
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i].equals(dimension)) {
                return i;
            }
        }
        throw new IllegalArgumentException("dimension not in dataset: " + dimension);
    }
}
