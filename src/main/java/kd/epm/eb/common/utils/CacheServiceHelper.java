/*
 * Clears an entity's business data cache, and reads the leaf to non-leaf member mapping of one
 * model and business model.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CacheServiceHelper {

    /** Drops the host's cached rows of the entity, so the next read goes to the database. */
    public static void clearEntityCache(String entity) {
        BusinessDataServiceHelper.removeCache(entity);
    }

    /**
     * 业务模型下叶子成员映射到的非叶成员（eb_notleafmapping）：维度编码 → 叶子成员 id → 非叶成员 id
     */
    public static Map<String, Map<Long, Long>> queryCacheNotLeafMemberMapping(Long modelId, Long bizModelId) {
        Map<String, Map<Long, Long>> mapping = new HashMap<>(16);
        // A row must match both the model and the business model.
        QFilter filter = new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId);
        for (DynamicObject row : QueryServiceHelper.query("eb_notleafmapping", "dimension, member, notleafmember", filter.toArray())) {
            // Rows are grouped by dimension. A later row with the same dimension and member
            // overwrites the earlier non-leaf id.
            mapping.computeIfAbsent(row.getString("dimension"), k -> new HashMap<>(16))
                    .put(row.getLong("member"), row.getLong("notleafmember"));
        }
        // Empty when no rows match.
        return mapping;
    }
}
