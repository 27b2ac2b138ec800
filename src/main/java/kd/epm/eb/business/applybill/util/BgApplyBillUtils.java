/*
 * Queries a dataset's cube for the given member sets and keys each returned cell by the money
 * field followed by its members in the dataset's dimension order. The same query also records, for
 * each row dimension depth, which row member prefixes have data, in lists the caller passes in and
 * can reuse across calls.
 */
package kd.epm.eb.business.applybill.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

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
        // One slot more than the dimensions for the leading money field, e.g. dimensions Entity,
        // Account give [money, entity member, account member]; a dimension absent from memberMap
        // leaves null.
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
        // LinkedHashMap keeps the dataset's dimension order; dimensions without query members are
        // left out, and query entries for dimensions outside the dataset are ignored.
        Map<String, Set<String>> dimMemberMap = new LinkedHashMap<>(dimensions.length);
        for (String dimension : dimensions) {
            if (queryParam.containsKey(dimension)) {
                dimMemberMap.put(dimension, queryParam.get(dimension));
            }
        }
        // Pads the caller's list so index d exists for each row dimension; sets already there are
        // kept and added to.
        while (dataKeyList.size() < rowDimKeys.size()) {
            dataKeyList.add(new HashSet<>(16));
        }
        Map<MembersKey, IKDCell> cells = new HashMap<>(16);
        for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, dimMemberMap))) {
            Map<String, String> memberMap = cell.getMemberMap();
            // The key is built from every dataset dimension, so lookups must use the same
            // dimension array.
            cells.put(getMembersKey(memberMap, dimensions), new KDCell(cell.getValue()));
            StringBuilder prefix = new StringBuilder();
            // Prefixes grow per depth: a cell with row members E1 and A1 adds E1 to set 0 and
            // E1!A1 to set 1.
            for (int d = 0; d < rowDimKeys.size(); d++) {
                if (d > 0) {
                    prefix.append('!');
                }
                prefix.append(memberMap.get(rowDimKeys.get(d)));
                dataKeyList.get(d).add(prefix.toString());
            }
        }
        return cells;
    }
}
