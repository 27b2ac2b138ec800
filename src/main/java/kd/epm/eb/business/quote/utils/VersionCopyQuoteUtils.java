/*
 * Builds member quote records for version copy schemes and saves them in one batch through the
 * inherited saveQuote. For each scheme it finds the model's cache and dimension map. It then
 * records references to the business model, the source and target version members, and the members
 * listed in the dimension-member JSON. It also records the source and target audit trail entries.
 * Schemes without a model id are skipped, and the cache is looked up again only when the model id
 * changes from one scheme to the next.
 */
package kd.epm.eb.business.quote.utils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

public class VersionCopyQuoteUtils extends BaseQuoteUtils {

    /**
     * Returns a new instance on every call; the class keeps no state between calls.
     */
    public static VersionCopyQuoteUtils get() {
        return new VersionCopyQuoteUtils();
    }

    /**
     * 保存版本复制方案的成员引用
     *
     * @param objects
     */
    public void saveMemberQuote(DynamicObject[] objects) {
        // Null or empty input returns before any quote is built or any remote call is made.
        if (objects == null || objects.length == 0) return;

        List<MemberQuoteDao> quotes = new LinkedList<>();
        Set<Long> memberIds = new LinkedHashSet<>();
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;
        for (DynamicObject versionCopy : objects) {
            Long resourceId = versionCopy.getLong("id");
            Long modelId = versionCopy.getLong("model_id");
            if (IDUtils.isNull(modelId)) continue;
            // Reuses the cache while consecutive schemes share a model; for model ids 1, 1, 2 the
            // cache is fetched twice, once for model 1 and once for model 2.
            if (modelCache == null || modelId.compareTo(modelCache.getModelobj().getId()) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }

            // 业务模型
            DynamicObject object = versionCopy.getDynamicObject("businessmodel");
            // A missing business model object yields a null id, so no business-model quote is
            // added; when present it is stored with member type BUSINESS_MODEL and dimension id 0.
            Long busModelId = object != null ? object.getLong("id") : null;
            if (IDUtils.isNotNull(busModelId)) {
                quotes.add(new MemberQuoteDao(modelId, 0L, 0L, busModelId, MemberTypeEnum.BUSINESS_MODEL, MemberQuoteResourceEnum.VersionCopy, resourceId));
            }

            object = versionCopy.getDynamicObject("srcversion");
            if (object != null) {
                // The source version is recorded under the model's Version dimension; if that
                // dimension is absent from the map, no quote is added for this field.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L,
                            dimension.getId(),object.getLong("id"),  MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }


            object = versionCopy.getDynamicObject("tarversion");
            if (object != null) {
                // The target version uses the same Version dimension lookup as the source version,
                // so both produce one quote each when present.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L,
                            dimension.getId(),object.getLong("id"),  MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }

            String dimmemberjson = versionCopy.getString("dimmemberjson");
            if (StringUtils.isNotEmpty(dimmemberjson)) {
                // The JSON is parsed into one condition entry per dimension number; entries whose
                // dimension number is not in the model's map are skipped below.
                List<VersionCopyConditionDto> versionCopyConditionDtos = SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                        Dimension dimension = dimensionMap.get(versionCopyConditionDto.getDimNumber());
                        if (dimension == null) continue;
                        List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                        // All condition ids for one dimension are converted to Long and stored
                        // together, giving one quote per dimension rather than one per member.
                        List<Long> collect = conditions.stream().map(x->IDUtils.toLong(x.getId())).collect(Collectors.toList());
                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), collect, MemberQuoteResourceEnum.VersionCopy, resourceId));
                    }
                }
            }

            // 源审计轮次 ID
            DynamicObjectCollection entries = versionCopy.getDynamicObjectCollection("ent_srctrial");
            if (entries != null && !entries.isEmpty()) {
                // Ids are collected into a LinkedHashSet, which keeps entry order and drops
                // repeated ids.
                memberIds.clear();
                for (DynamicObject sat : entries) {
                    memberIds.add(sat.getLong("id"));
                }
                // Audit trail members are recorded only if the model defines the AuditTrail
                // dimension.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                            memberIds, MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }

            // 目标审计轮次 ID
            entries = versionCopy.getDynamicObjectCollection("ent_tartrial");
            if (entries != null && !entries.isEmpty()) {
                // Target audit trail entries are collected in the same way as the source ones and
                // stored under the same AuditTrail dimension.
                memberIds.clear();
                for (DynamicObject dat : entries) {
                    memberIds.add(dat.getLong("id"));
                }
                Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                            memberIds, MemberQuoteResourceEnum.VersionCopy, resourceId));
                }
            }
        }

        // 保存 quote
        saveQuote(quotes);
    }
}
