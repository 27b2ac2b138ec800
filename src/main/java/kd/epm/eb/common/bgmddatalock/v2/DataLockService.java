/*
 * Decides whether a range of dimension members touches data locked by a business model's lock
 * schemes. getCheckerByBizModel loads the schemes once, expands each locked member to the member
 * set from its ALL range, and returns a checker closed over that snapshot. check then tests a
 * requested range against each scheme in load order. Member expansions are memoised in a cache
 * keyed by model id; every checker shares this cache, and clearCache empties a model's entries
 * when its members change. A checker keeps the schemes it was built with, so later scheme edits
 * only take effect in a new checker.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.bgmddatalock.domain.DataLockCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;

/**
 * 数据锁定：锁定方案（bgmd_datalockcase）按业务模型锁定各维度成员及其下级的组合范围
 */
public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    /** 体系 id → 锁定成员（维度|视图|成员编码）→ 该成员及其下级的编码；成员变动时清除 */
    private final Map<Long, Map<String, Set<String>>> cache = new ConcurrentHashMap<>();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    /**
     * Drops every cached expansion for the event's model, including those belonging to its other
     * business models; the next withBelow call rebuilds them on demand.
     */
    public void clearCache(MemberChangeEvent event) {
        cache.remove(event.getModelId());
    }

    /**
     * 数据集所属业务模型的锁定检查器
     */
    public IDataLockChecker getChecker(Long modelId, Long datasetId) {
        // Resolves the dataset's business model first; if that lookup yields null, the scheme
        // filter in getCheckerByBizModel matches 0 instead.
        return getCheckerByBizModel(modelId, ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(datasetId));
    }

    /**
     * 业务模型的锁定检查器
     */
    public IDataLockChecker getCheckerByBizModel(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // A null business model is matched as 0 rather than left out of the filter, so in that
        // case only schemes stored with bizmodel 0 are loaded.
        QFilter filter = new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId == null ? 0L : bizModelId);
        // 方案 id → 维度编码 → 锁定的成员编码
        Map<Long, Map<String, Set<String>>> schemes = new LinkedHashMap<>();
        // Schemes are stored in a LinkedHashMap in load order, so when several schemes lock a
        // range, check reports the first one loaded.
        for (DynamicObject scheme : BusinessDataServiceHelper.load("bgmd_datalockcase", "id, entryentity.dimension, entryentity.member", filter.toArray())) {
            Map<String, Set<String>> range = new HashMap<>();
            for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
                String dim = row.getString("dimension");
                Set<String> members = range.computeIfAbsent(dim, k -> new HashSet<>());
                members.add(row.getString("member"));
                // Each locked member is stored together with its expanded set, so a request that
                // names a lower member can still overlap the lock.
                members.addAll(withBelow(modelCache, modelId, bizModelId, dim, row.getString("member")));
            }
            // A scheme with no entry rows is left out because an empty range would make check
            // report every request as locked: its inner loop would never find an empty overlap and
            // would return the empty map as a match.
            if (!range.isEmpty()) {
                schemes.put(scheme.getLong("id"), range);
            }
        }
        // Union of the dimensions named by any scheme; requested dimensions outside it cannot
        // change the result, so they are dropped before expansion, which avoids needless member
        // lookups.
        Set<String> lockedDims = new HashSet<>();
        for (Map<String, Set<String>> range : schemes.values()) {
            lockedDims.addAll(range.keySet());
        }
        // 范围中的成员含其下级；只展开锁定方案涉及的维度
        return memberRange -> check(schemes, memberRange == null ? null : memberRange.entrySet().stream()
                .filter(entry -> lockedDims.contains(entry.getKey()) && entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                        .flatMap(number -> Stream.concat(Stream.of(number), withBelow(modelCache, modelId, bizModelId, entry.getKey(), number).stream()))
                        .collect(Collectors.toSet()))));
    }

    /** 成员及其下级的编码 */
    private Set<String> withBelow(IModelCacheHelper modelCache, Long modelId, Long bizModelId, String dim, String number) {
        // The view comes from the business model, so the same member number under a different view
        // produces a different cache key.
        Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, dim);
        // Example key: dimension "Entity", view 5 and member "E01" give "Entity|5|E01". The member
        // set is fetched once per key and reused by later calls until clearCache removes the
        // model.
        return cache.computeIfAbsent(modelId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(dim + "|" + viewId + "|" + number,
                        k -> modelCache.getMember(dim, viewId, number, RangeEnum.ALL.getIndex())
                                .stream().map(member -> member.getNumber()).collect(Collectors.toSet()));
    }

    /**
     * A scheme locks the request only when every one of its dimensions overlaps the request; a
     * missing dimension, or a null map, stands for all members, so the scheme's own set becomes
     * the overlap. Example: scheme {Entity:{E1,E11}, Account:{A1}} with request {Entity:{E11}}
     * yields {Entity:{E11}, Account:{A1}}, which is locked. A request of {Entity:{E2}} leaves the
     * Entity overlap empty, so that scheme is skipped.
     */
    private static DataLockCheckResult check(Map<Long, Map<String, Set<String>>> schemes, Map<String, Set<String>> memberRange) {
        for (Map.Entry<Long, Map<String, Set<String>>> scheme : schemes.entrySet()) {
            Map<String, Set<String>> locked = new LinkedHashMap<>();
            for (Map.Entry<String, Set<String>> lock : scheme.getValue().entrySet()) {
                Set<String> members = memberRange == null ? null : memberRange.get(lock.getKey());
                Set<String> overlap = new HashSet<>(lock.getValue());
                if (members != null) {
                    overlap.retainAll(members);
                }
                if (overlap.isEmpty()) {
                    // Null marks this scheme as not matching, so the test after the loop moves on
                    // to the next scheme.
                    locked = null;
                    break;
                }
                locked.put(lock.getKey(), overlap);
            }
            if (locked != null) {
                return new DataLockCheckResult(true, scheme.getKey(), locked);
            }
        }
        // Reached when there are no schemes or none matched: the result is unlocked, with a null
        // scheme id and a null range.
        return new DataLockCheckResult(false, null, null);
    }
}
