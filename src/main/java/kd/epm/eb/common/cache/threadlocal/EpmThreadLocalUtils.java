/*
 * Passes permission-checker requests straight to DimMembPermHelper.getPermChecker with the same
 * arguments; nothing is stored per thread here.
 */
package kd.epm.eb.common.cache.threadlocal;

import java.util.List;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;

/**
 * 当前线程内取用的公共对象
 */
public class EpmThreadLocalUtils {

    public static DimMemberPermChecker getDimPermChecker(Long modelId, Long bizModelId, List<String> dimNumbers,
                                                         Long userId, DimMembPermType permType) {
        return DimMembPermHelper.getPermChecker(modelId, bizModelId, dimNumbers, userId, permType);
    }
}
