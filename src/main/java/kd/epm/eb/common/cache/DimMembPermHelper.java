/*
 * Reads a user's dimension-member permissions and turns them into member numbers, member ids or a
 * DimMemberPermChecker. Each public method creates a model cache and delegates to a private
 * overload that takes it, so one cache serves all dimensions within a single call. The number
 * lookup is the base: getPermMembIds maps its numbers to ids, and getPermChecker repeats that per
 * dimension with subordinates always included. A null result means the dimension is unrestricted,
 * which differs from an empty set, where no member is permitted.
 */
package kd.epm.eb.common.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.utils.UserUtils;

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
        return getPermMembNumbers(ModelCacheContext.getOrCreate(modelId), userId, dimNumber, modelId, bizModelId, viewId,
                permType, containsSub);
    }

    private static Set<String> getPermMembNumbers(IModelCacheHelper modelCache, Long userId, String dimNumber, Long modelId,
                                                  Long bizModelId, Long viewId, DimMembPermType permType, boolean containsSub) {
        // Permission type is not part of the query filter, so rows of every type are read and then
        // matched by name below; that lets any row mark the dimension as recorded.
        QFilter filter = new QFilter("user", "=", userId).and("model", "=", modelId).and("dimension", "=", dimNumber);
        Set<String> numbers = new HashSet<>(16);
        // Example: if the user has only rows of another permission type on this dimension,
        // recorded becomes true while numbers stays empty, so the result is an empty set (nothing
        // permitted) rather than null (unrestricted).
        boolean recorded = false;
        for (DynamicObject row : QueryServiceHelper.query("eb_dimmembperm", "member, permtype", filter.toArray())) {
            recorded = true;
            // Compares the stored permtype text with the enum constant's name, so stored values
            // must match that name exactly, including case.
            if (!permType.name().equals(row.getString("permtype"))) {
                continue;
            }
            numbers.add(row.getString("member"));
            // Subordinates come from the view passed in, so one grant can cover different members
            // under different views; duplicates collapse in the set.
            if (containsSub) {
                modelCache.getMember(dimNumber, viewId, row.getString("member"), RangeEnum.ALL.getIndex())
                        .forEach(member -> numbers.add(member.getNumber()));
            }
        }
        return recorded ? numbers : null;
    }

    /**
     * 当前用户对数据集各维度的读权限
     */
    public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Uses the dataset's business model and dimensions, the current user and the read
        // permission type.
        return getPermChecker(modelCache, modelId, modelCache.getBusModelByDataSet(datasetId),
                Arrays.asList(modelCache.getDimensionNums(datasetId)), UserUtils.getUserId(), DimMembPermType.READ);
    }

    /**
     * 用户对这些维度的成员权限（授权成员的下级一并有权）；没有记录权限的维度不受限
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNumbers,
                                                      Long userId, DimMembPermType permType) {
        return getPermChecker(ModelCacheContext.getOrCreate(modelId), modelId, bizModelId, dimNumbers, userId, permType);
    }

    private static DimMemberPermChecker getPermChecker(IModelCacheHelper modelCache, Long modelId, Long bizModelId,
                                                       List<String> dimNumbers, Long userId, DimMembPermType permType) {
        Map<String, Set<Long>> permMemberIds = new HashMap<>(16);
        for (String dimNumber : dimNumbers) {
            // Each dimension uses the view its business model assigns, so the member ids follow
            // that view's tree.
            Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
            Set<Long> memberIds = getPermMembIds(modelCache, userId, dimNumber, modelId, bizModelId, viewId, permType, true);
            // Dimensions with no records are left out of the map, which is how "unrestricted"
            // reaches the checker.
            if (memberIds != null) {
                permMemberIds.put(dimNumber, memberIds);
            }
        }
        return new DimMemberPermChecker(permMemberIds);
    }

    /**
     * 当前用户有读权限的成员 id；不受限时返回 null
     */
    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, boolean containsSub) {
        return getPermMembIds(ModelCacheContext.getOrCreate(modelId), UserUtils.getUserId(), dimNumber, modelId, bizModelId,
                viewId, DimMembPermType.READ, containsSub);
    }

    private static Set<Long> getPermMembIds(IModelCacheHelper modelCache, Long userId, String dimNumber, Long modelId,
                                            Long bizModelId, Long viewId, DimMembPermType permType, boolean containsSub) {
        Set<String> numbers = getPermMembNumbers(modelCache, userId, dimNumber, modelId, bizModelId, viewId, permType, containsSub);
        // Null passes through unchanged, which keeps "unrestricted" distinct from an empty id set.
        if (numbers == null) {
            return null;
        }
        Set<Long> memberIds = new HashSet<>(numbers.size());
        // Numbers with no matching member in the view are dropped without notice, so the id set
        // can be smaller than the number set.
        modelCache.getMembers(dimNumber, viewId, numbers).forEach(member -> memberIds.add(member.getId()));
        return memberIds;
    }
}
