package kd.epm.eb.common.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员权限：用户在体系某维度上被授权的成员（eb_dimmembperm）
 */
public class DimMembPermHelper {

    /**
     * 用户有该类权限的成员编码；该维度没有给用户记录任何权限时返回 null（不受限）。
     * containsSub 为真时，授权成员在视图中的下级一并有权。
     */
    public static Set<String> getPermMembNumbers(Long userId, String dimNumber, Long modelId, Long bizModelId,
                                                 Long viewId, DimMembPermType permType, boolean containsSub) {
        QFilter filter = new QFilter("user", "=", userId).and("model", "=", modelId).and("dimension", "=", dimNumber);
        Set<String> numbers = new HashSet<>(16);
        boolean recorded = false;
        IModelCacheHelper modelCache = containsSub ? ModelCacheContext.getOrCreate(modelId) : null;
        for (DynamicObject row : QueryServiceHelper.query("eb_dimmembperm", "member, permtype", filter.toArray())) {
            recorded = true;
            if (!permType.name().equals(row.getString("permtype"))) {
                continue;
            }
            numbers.add(row.getString("member"));
            if (containsSub) {
                modelCache.getMember(dimNumber, viewId, row.getString("member"), RangeEnum.ALL.getIndex())
                        .forEach(member -> numbers.add(member.getNumber()));
            }
        }
        return recorded ? numbers : null;
    }
}
