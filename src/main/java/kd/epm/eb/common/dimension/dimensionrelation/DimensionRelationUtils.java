package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.GraphCycleDetector;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Checks over a selection of dimension relations (epm_dimensionrelation). Each relation ties a
 * dimension (dimension, view, type) to a related dimension (reldimension, relview, reltype); the
 * type says whether the relation goes by member or by property.
 */
public class DimensionRelationUtils {

    private static final String ENTITY = "epm_dimensionrelation";

    /**
     * Whether one dimension is used by member in one relation and by property in another.
     */
    public static boolean isDimPropertyNotSameType(Long modelId, Long businessModelId, List<Long> relationIds) {
        Map<Long, Set<String>> typesByDim = new HashMap<>();
        for (DynamicObject relation : queryRelations(modelId, businessModelId, relationIds)) {
            typesByDim.computeIfAbsent(relation.getLong("dimension.id"), k -> new HashSet<>()).add(relation.getString("type"));
            typesByDim.computeIfAbsent(relation.getLong("reldimension.id"), k -> new HashSet<>()).add(relation.getString("reltype"));
        }
        return typesByDim.values().stream().anyMatch(types -> types.size() > 1);
    }

    /**
     * Whether two relations share two or more dimension-and-view pairs.
     */
    public static boolean isDimRepeat(Long modelId, Long businessModelId, List<Long> relationIds) {
        List<Set<String>> dimViews = new ArrayList<>();
        for (DynamicObject relation : queryRelations(modelId, businessModelId, relationIds)) {
            Set<String> pairs = new HashSet<>(2);
            pairs.add(relation.getLong("dimension.id") + ":" + relation.getLong("view.id"));
            pairs.add(relation.getLong("reldimension.id") + ":" + relation.getLong("relview.id"));
            dimViews.add(pairs);
        }
        for (int i = 0; i < dimViews.size(); i++) {
            for (int j = i + 1; j < dimViews.size(); j++) {
                Set<String> common = new HashSet<>(dimViews.get(i));
                common.retainAll(dimViews.get(j));
                if (common.size() >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the relations, read as edges from dimension to related dimension, form a cycle.
     */
    public static boolean isCircle(Long modelId, Long businessModelId, List<Long> relationIds) {
        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(true).build();
        for (DynamicObject relation : queryRelations(modelId, businessModelId, relationIds)) {
            graph.putEdge(relation.getLong("dimension.id"), relation.getLong("reldimension.id"));
        }
        return new GraphCycleDetector<>(graph).findFirstCycle().isPresent();
    }

    private static DynamicObjectCollection queryRelations(Long modelId, Long businessModelId, List<Long> relationIds) {
        QFilter filter = new QFilter("model", "=", modelId).and("id", "in", relationIds);
        if (IDUtils.isNotNull(businessModelId)) {
            filter.and("businessmodel", "=", businessModelId);
        }
        return QueryServiceHelper.query(ENTITY, "id,dimension.id,view.id,type,reldimension.id,relview.id,reltype", filter.toArray());
    }
}
