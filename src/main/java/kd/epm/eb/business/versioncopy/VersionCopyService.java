/*
 * Records a version-copy run and issues the OLAP computation that copies values from a source
 * version and trail to a target version and trail. buildExecuteLog fills a caller-supplied record
 * with the executor, the versions, the sub-entry rows for data types, periods, trails and
 * entities, and the parameter text from createParamString. saveExecuteLogDetail saves one separate
 * detail row per dataset. copyData, buildMetricMap, buildFilterMap and checkDimemsionLock all read
 * the same condition maps keyed by CopyConditionTypeEnum and then by dimension number. The copy
 * turns those maps into "dimension@member" addresses and filters, and the lock check turns them
 * into member-number sets. The class keeps no mutable state apart from the static logger.
 */
package kd.epm.eb.business.versioncopy;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class VersionCopyService {

    /**
     * Class-wide logger. saveExecuteLogDetail takes its own Log parameter, which hides this one
     * inside that method.
     */
    private static Log log = LogFactory.getLog(VersionCopyService.class);

    /**
     * desc:
     * 后台 拼接执行参数
     *
     */
    public static String createParamString(@NotNull VersionCopySchemeExecuteEntity versionCopyEntity) {
        // Version members are looked up under view 0 by the numbers held in version_1 and
        // version_2. When a lookup finds nothing, the entity's stored version name is used as the
        // fallback.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(versionCopyEntity.getModelId());
        //执行参数： 源和目标版本名称，条件 。源线索目标线索
        StringBuilder s = new StringBuilder();
        Member srcVersion = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), 0L, versionCopyEntity.getVersion_1());
        Member tarVersion = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), 0L, versionCopyEntity.getVersion_2());
        String version_1 = srcVersion != null ? srcVersion.getName() : versionCopyEntity.getVersionName_1();
        String version_2 = tarVersion != null ? tarVersion.getName() : versionCopyEntity.getVersionName_2();
        // Both trail name lists are joined with commas, so neither may be null. String.join throws
        // NullPointerException on a null list.
        List<String> trial_1 = versionCopyEntity.getTrialName_1();
        List<String> trial_2 = versionCopyEntity.getTrialName_2();
        s.append(ResManager.loadResFormat(
                "源版本:[%1],目标版本:[%2],源线索:[%3],目标线索:[%4]",
                "VersionCopyExecutePlugin_13",
                "epm-eb-formplugin",
                version_1, version_2,
                String.join(",", trial_1),
                String.join(",", trial_2)
        ));

        // 非公共条件：追加所选的源、目标维度成员
        List<VersionCopyConditionDto> versionCopyConditionDtoList = versionCopyEntity.getVersionCopyConditionDtoList();
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtoList)) {
            // Only the source and target conditions are described here; NORMAL conditions are
            // filtered out. A condition whose type is neither SRC nor TAR passes the filter but
            // adds no text.
            List<VersionCopyConditionDto> collect = versionCopyConditionDtoList.stream().filter(x -> !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType())).collect(Collectors.toList());
            for (VersionCopyConditionDto versionCopyConditionDto : collect) {
                Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
                if (dimension == null) {
                    continue;
                }
                // Only the first MemberCondition is shown, so every non-NORMAL condition must
                // carry at least one. Conditions whose dimension or member cannot be found in the
                // cache are skipped without any text.
                Member member = modelCacheHelper.getMember(dimension.getNumber(), versionCopyConditionDto.getViewId(), versionCopyConditionDto.getConditions().get(0).getNumber());
                if (CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType()) && member != null) {
                    s.append(",").append(ResManager.loadResFormat("源%1:[%2]", "VersionCopyLazyTreeHandler_1", "epm-eb-common", dimension.getName(), member.getName()));
                } else if (CopyConditionTypeEnum.TAR.getCode().equals(versionCopyConditionDto.getType()) && member != null) {
                    s.append(",").append(ResManager.loadResFormat("目标%1:[%2]", "VersionCopyLazyTreeHandler_2", "epm-eb-common", dimension.getName(), member.getName()));
                }
            }
        }

        String str = s.toString();
        // The text is capped at 2000 characters. For example, a 2100-character string keeps its
        // first 2000 characters, with no ellipsis added.
        return str.length() > 2000 ? str.substring(0, 2000) : str;
    }

    /**
     * Joins the list with commas and caps the result at limit characters, counting the ellipsis. A
     * null or empty list gives "". A null limit, or one below 3, returns the full string and logs
     * a warning.
     */
    public static String getLimitStr(List<String> list, Integer limit) {
        if (list == null || list.size() == 0) {
            return "";
        }
        String str = String.join(",", list);
        if (limit == null || limit < 3) {
            log.warn("limit is :{}", limit);
            return str;
        }
        // Example with limit 5 and the list ["abc", "defg"]: the joined text "abc,defg" has 8
        // characters, so it is cut to limit - 3 = 2 characters, "ab", and the loaded ellipsis text
        // is appended.
        if (str.length() > limit) {
            String substring = str.substring(0, limit - 3);
            return substring + ResManager.loadKDString("...", "", "epm-eb-formplugin");
        } else {
            return str;
        }
    }

    /**
     * 下发新任务复制日志记录。新增
     *
     */
    public static void saveExecuteLogDetail(long id,
                                            Long bizModel,
                                            Dataset dataset,
                                            String exeDim,
                                            List<String> memberList, Map<String,Set<Member>> memberMap, Log log, Long modelId) {
        // When IDUtils reports the id as null, the error is logged and nothing is saved.
        if (IDUtils.isNull(id)) {
            log.error("saveExecuteLogDetail id is null ");
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_copyrecord_entity");
        dynamicObject.set("dataset", dataset.getId());
        dynamicObject.set("model", modelId);
        dynamicObject.set("bizmodel", bizModel);
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("creater", UserUtils.getUserId());


        dynamicObject.set("recordid", id);

        // Entity members are written as "number name" strings, joined, and capped at 2000
        // characters. When memberMap has no entity set, or the set is empty, the entity field is
        // not set at all.
        Set<Member> entList = memberMap.get(SysDimensionEnum.Entity.getNumber());
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(entList)){
            List<String> entityNames=new ArrayList<>(entList.size());
            for (Member member : entList) {
                entityNames.add(member.getNumber()+" "+member.getName());
            }

            dynamicObject.set("entity", getLimitStr(entityNames,2000));
        }
        // Despite its name, the "account" field stores JSON built from the executed dimension, its
        // member list and the dataset name.
        CopyRecordOptDimDto optDimDto = new CopyRecordOptDimDto(exeDim, memberList, dataset.getName());
        dynamicObject.set("account", JSON.toJSONString(optDimDto));

        // A failed save is only logged. The exception is not rethrown, so the caller gets no
        // signal that the detail row is missing.
        try {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            log.error("saveExecuteLogDetail error:{}", CommonServiceHelper.getStackTraceStr(e));
        }
    }


    /**
     * Fills the execution record in memory but does not save it. The executor and execute time
     * come from the current user and the current server time.
     */
    public static void buildExecuteLog(VersionCopySchemeExecuteEntity versionCopyEntity, DynamicObject record
            , LinkedHashSet<Member> entityMember) {
        Long userId = UserUtils.getUserId();
        // 当前用户
        record.set("executor", userId);
        record.set("executetime", TimeServiceHelper.now());
        //2. 模型相关
        record.set("model", versionCopyEntity.getModelId());
        record.set("iscancel", false);
        //  2.1 版本相关
        {
            // Source and target versions are written only when both ids are present. If either id
            // is missing, neither field is set.
            if (versionCopyEntity.getVersion_1_id() != null && versionCopyEntity.getVersion_2_id() != null) {
                record.set("srcversion", versionCopyEntity.getVersion_1_id());
                record.set("tarversion", versionCopyEntity.getVersion_2_id());
            }
        }
        List<String> datatypeList = new ArrayList<>(16);
        List<String> periodList = new ArrayList<>(16);
        //2.2 数据类型、期间、线索
        {
            // 数据类型
            DynamicObjectCollection ent_datatype = record.getDynamicObjectCollection("ent_datatype");
            // Each sub-entry collection is cleared before it is refilled, so building the same
            // record twice does not duplicate rows.
            ent_datatype.clear();
            // Besides adding rows, fillDatatypeEntity appends each member name to datatypeList,
            // and the later call appends to periodList. Both lists must be filled before the text
            // fields below are built from them.
            fillDatatypeEntity(ent_datatype, datatypeList, SysDimensionEnum.DataType.getMemberTreemodel(), "datatype", versionCopyEntity, versionCopyEntity.getModelId(),SysDimensionEnum.DataType.getNumber());
            record.set("ent_datatype", ent_datatype);
            //时间
            DynamicObjectCollection ent_period = record.getDynamicObjectCollection("ent_period");
            ent_period.clear();
            fillDatatypeEntity(ent_period, periodList, SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "period", versionCopyEntity, versionCopyEntity.getModelId(),SysDimensionEnum.BudgetPeriod.getNumber());
            record.set("ent_period", ent_period);
            DynamicObjectCollection ent_trial = record.getDynamicObjectCollection("ent_trial");
            ent_trial.clear();
            fillTrialEntity(ent_trial, versionCopyEntity);
            record.set("ent_trial", ent_trial);
        }

        //期间,数据类型
        {
            //1000限制
            String periodText = getLimitStr(periodList, 1000);
            String datatypeText = getLimitStr(datatypeList, 1000);
            record.set("periodtext", periodText);
            record.set("datatypetext", datatypeText);
        }
        //执行参数
        record.set("executeparam", createParamString(versionCopyEntity));
        // The full condition list is also stored as JSON next to the readable parameter text.
        record.set("dimmemberjson", SerializationUtils.toJsonString(versionCopyEntity.getVersionCopyConditionDtoList()));
        // 实体
        List<Member> members = new ArrayList<>(16);
        // Entity members passed in by the caller take priority. Otherwise they are resolved from
        // the Entity condition through getMemberList.
        if(CollectionUtils.isNotEmpty(entityMember)){
            members=new ArrayList<>(entityMember);
        }else{
            members=getMemberList(versionCopyEntity, versionCopyEntity.getModelId(), versionCopyEntity.getBusinessModelId());
        }
      // entitytext and entitynum hold only the first member. For a LinkedHashSet this is the
      // member inserted first; all members still get rows in ent_entity.
      if (members != null && members.size() > 0) {
            record.set("entitytext", members.get(0).getName());
            record.set("entitynum", members.get(0).getNumber());
            DynamicObjectCollection ent_entity = record.getDynamicObjectCollection("ent_entity");
            ent_entity.clear();
            fillEntityEntity(ent_entity, members);
            record.set("ent_entity", ent_entity);
        }
    }

    //执行记录中子表数据构造

    protected static void fillDatatypeEntity(DynamicObjectCollection ent_datatype, List<String> nameList, String entityName, String fieldName, VersionCopySchemeExecuteEntity versionCopyEntity, Long modelId, String dimNumber) {
        // Uses only the first condition whose dimension number matches dimNumber. If there is no
        // condition list, no match, or the match has no members, the collection and nameList are
        // left unchanged.
        List<VersionCopyConditionDto> conditionList = versionCopyEntity.getVersionCopyConditionDtoList();
        if (CollectionUtils.isEmpty(conditionList)) {
            return;
        }
        Optional<VersionCopyConditionDto> first = conditionList.stream().filter(x -> x.getDimNumber().equals(dimNumber)).findFirst();
        if (first.isPresent()) {
            List<MemberCondition> conditions = first.get().getConditions();
            if (CollectionUtils.isEmpty(conditions)) {
                return;
            }
            // Each condition member produces one sub-entry row holding its id converted to Long.
            // Its name is appended to the caller's nameList in the same order.
            for (MemberCondition memberCondition : conditions) {
                nameList.add(memberCondition.getName());
                DynamicObject row = new DynamicObject(ent_datatype.getDynamicObjectType());
                // fieldName is the field on the sub-entry row that receives the member id.
                row.set(fieldName, IDUtils.toLong(memberCondition.getId()));
                ent_datatype.add(row);
            }
        }
    }

    //执行记录中子表数据构造

    protected static void fillTrialEntity(DynamicObjectCollection ent_trial, VersionCopySchemeExecuteEntity executeEntity) {
        // Rows are written only when both the source trail ids and the target trail ids are
        // non-empty. If either list is empty, no trail rows are added at all.
        if (CollectionUtils.isEmpty(executeEntity.getTrial_1_ids()) || CollectionUtils.isEmpty(executeEntity.getTrial_2_ids())) {
            return;
        }
        // The source flag marks the side of each row: "0" for a source trail and "1" for a target
        // trail. For example, source ids [11, 12] and target id [21] produce the rows (11, "0"),
        // (12, "0") and (21, "1").
        for (Long id : executeEntity.getTrial_1_ids()) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", id);
            row.set("source", "0");
            ent_trial.add(row);
        }
        for (Long id : executeEntity.getTrial_2_ids()) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", id);
            row.set("source", "1");
            ent_trial.add(row);
        }
    }

    /**
     * Adds one row per member, holding the member id, in list order. Duplicate members are not
     * removed.
     */
    protected static void fillEntityEntity(DynamicObjectCollection ent_entity, List<Member> members) {
        for (Member member : members) {
            DynamicObject row = new DynamicObject(ent_entity.getDynamicObjectType());
            row.set("entity", member.getId());
            ent_entity.add(row);
        }
    }


    /**
     * Resolves the Entity condition's member numbers to cached members. The condition list must be
     * non-null because it is streamed directly. A number found in none of the business models is
     * dropped, and the result is only logged.
     */
    protected static List<Member> getMemberList(VersionCopySchemeExecuteEntity executeEntity, Long modelId, List<Long> businessModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<VersionCopyConditionDto> versionCopyConditionDtoList = executeEntity.getVersionCopyConditionDtoList();
        Optional<VersionCopyConditionDto> first = versionCopyConditionDtoList.stream().filter(x -> x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
        List<Member> entityMembers = new ArrayList<>(16);
        if (first.isPresent()) {
            VersionCopyConditionDto versionCopyConditionDto = first.get();
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
            Long viewId = versionCopyConditionDto.getViewId();
            // With no view id, every business model is searched in turn through
            // getMemberByAnyView, and the first hit is kept. With a view id, the lookup does not
            // use bizModelId, so the first pass through the loop already decides the result.
            boolean isNullViewId = IDUtils.isNull(viewId);
            // Each condition member is added once, from the first business model that finds it.
            for (MemberCondition condition : conditions) {
                for (Long bizModelId : businessModelId) {
                    if (isNullViewId) {
                        Member member = modelCache.getMemberByAnyView(bizModelId, SysDimensionEnum.Entity.getNumber(), condition.getNumber());
                        if (member != null) {
                            entityMembers.add(member);
                            break;
                        }
                        continue;
                    }
                    Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, condition.getNumber());
                    if (member != null) {
                        entityMembers.add(member);
                        break;
                    }
                }
            }
        }

        log.info("getMemberList:{}", entityMembers);
        return entityMembers;
    }

    /**
     * desc: 执行olap,组装指令执行
     */
    public static ComputingCommandInfo copyData(VersionCopySchemeExecuteEntity versionCopyEntity,
                                                String pageDim, List<String> pageMembers,
                                                Map<String,Set<Member>> memberMap,
                                                Set<Member> metricList,
                                                Map<CopyConditionTypeEnum,Map<String,Set<Member>>> allMap,
                                                @NotNull OlapConnection connection, boolean openLog) {
        log.info("copydata begin");
        long start = System.currentTimeMillis();
        // 1 . 构造源成员： 线索、版本、源条件

        List<String> srcMember = new ArrayList<>();
        // A source trail is fixed in the source address only when exactly one trail is selected.
        // Example: one trail T1 gives "<AuditTrail dimension number>@T1".
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_1()) && versionCopyEntity.getTrial_1().size() == 1) {
            srcMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_1().get(0));
        }

        srcMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_1());

        //源条件
        Map<String, Set<Member>> srcCondition = allMap.get(CopyConditionTypeEnum.SRC);
        //获取维度成员
        if (srcCondition != null && !srcCondition.isEmpty()) {

            for (Map.Entry<String, Set<Member>> entry : srcCondition.entrySet()) {
                Set<Member> value = entry.getValue();
                if (CollectionUtils.isNotEmpty(value)) {
                    // Each SRC dimension contributes a single member, the first one its set's
                    // iterator returns. A set with several members therefore pins only one of
                    // them.
                    srcMember.add(entry.getKey() + '@' + value.iterator().next().getNumber());
                }
            }
        }

        // 2.  目标成员组装： 线索、版本、目标条件
        List<String> tarMember = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() == 1) {
            tarMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_2().get(0));
        }
        tarMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_2());

        //目标条件
        Map<String, Set<Member>> tarCondition = allMap.get(CopyConditionTypeEnum.TAR);
        // Records the dimensions that the target address already fixes, so the filter loop below
        // leaves them out.
        Set<String> tarConditionDims=new HashSet<>(16);
        if (tarCondition != null && !tarCondition.isEmpty()) {
            for (Map.Entry<String, Set<Member>> entry : tarCondition.entrySet()) {
                Set<Member> value = entry.getValue();
                if (CollectionUtils.isNotEmpty(value)) {
                    tarMember.add(entry.getKey() + '@' + value.iterator().next().getNumber());
                    tarConditionDims.add(entry.getKey());
                }
            }
        }

        // 3. 拼olap命令执行
        ComputingCommandInfo computing = new ComputingCommandInfo();
        //3.1 按界面所选的页面维度成员进行拆分计算
        //源条件中未包含页面维度时，按页面成员过滤
        if(srcCondition==null||!srcCondition.containsKey(pageDim)) {
            computing.addFilter(pageDim, pageMembers.toArray(new String[pageMembers.size()]));
        }
        // 3.2 目标线索多于一个时，按目标线索过滤
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() > 1) {
            computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), versionCopyEntity.getTrial_2().toArray(new String[]{}));
        }

        // 3.3 指定指标
        if (CollectionUtils.isNotEmpty(metricList)) {
            List<String> metricNumbers = metricList.stream().map(x -> x.getNumber()).collect(Collectors.toList());
            computing.addFilter(SysDimensionEnum.Metric.getNumber(), metricNumbers.toArray(new String[]{}));
        }
        // 其余维度按所选成员过滤（跳过默认过滤维度、页面维度和目标条件维度）
        for (Map.Entry<String, Set<Member>> stringListEntry : memberMap.entrySet()) {
            String dim = stringListEntry.getKey();
            if (!CopyConstent.DEFAULT_FILTER_DIM.contains(dim)&&!dim.equals(pageDim)) {
                if(!tarConditionDims.contains(dim)) {
                    Set<Member> value = stringListEntry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        List<String> memberNumbers = value.stream().map(x -> x.getNumber()).collect(Collectors.toList());
                        computing.addFilter(dim, memberNumbers.toArray(new String[]{}));
                    }
                }

            }
        }

        // The left side is the target address and the right side reads from the source address.
        // Example: tarMember ["Version@V2"] and srcMember ["Version@V1", "Entity@E1"] give the
        // left side "Version@V2" and the expression value('Version@V1,Entity@E1').
        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
        expr.setExpressLeft(StringUtils.join(tarMember, ','));
        expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
        computing.getExpressionItems().add(expr);
        // The computation runs on the money field as its main measure. Trace info is attached
        // before the command is built.
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        ShrekIdCodeUtils.setTraceInfo(computing, null);
        if (openLog) {
            log.info("copy-computing-data:{}", computing);
        }
        // The command is created and executed on the connection supplied by the caller, and the
        // elapsed milliseconds are logged afterwards.
        OlapCommand command = new OlapCommand(connection, computing);
        command.executeCompute();
        log.info("copyData end time:{}",(System.currentTimeMillis()-start));
        return computing;
    }

    @NotNull
    public static Map<String, Set<Member>> buildMetricMap(IModelCacheHelper modelCache,
                                                          Set<String> metricNumbersHasAgg,
                                                          Map<String, Set<Member>> memberMap) {
        // Splits metric members into "hasAgg", for numbers in metricNumbersHasAgg, and "noAgg",
        // for all others. An empty or null metricNumbersHasAgg returns an empty map, and a key is
        // omitted when its set would be empty.
        Map<String, Set<Member>> metricMap = new HashMap<>(2);
        //需要区分指标默认是按合计复制还是保留明细复制
        if (CollectionUtils.isNotEmpty(metricNumbersHasAgg)) {
            //所选指标，未选时取全部指标
            Set<Member> members = memberMap.get(SysDimensionEnum.Metric.getNumber());
            // When no metrics are selected, every metric member under view 0 with RangeEnum.ALL is
            // used. Example: members {M1, M2, M3} with metricNumbersHasAgg {M2} give hasAgg {M2}
            // and noAgg {M1, M3}.
            if(org.apache.commons.collections4.CollectionUtils.isEmpty(members)) {
                members=new HashSet<>(16);
                members.addAll(modelCache.getMember(SysDimensionEnum.Metric.getNumber(),0L,
                        SysDimensionEnum.Metric.getNumber(),RangeEnum.ALL.getIndex()));
            }
            if (CollectionUtils.isNotEmpty(members)) {
                Set<Member> noDetail = members.stream().filter(x -> metricNumbersHasAgg.contains(x.getNumber())).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(noDetail)) {
                    metricMap.put("hasAgg", noDetail);
                }
                Set<Member> detail = members.stream().filter(x -> !metricNumbersHasAgg.contains(x.getNumber())).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(detail)) {
                    metricMap.put("noAgg", detail);
                }
            }
        }
        return metricMap;
    }

    /**
     * Fills the caller's filterMap in place, mapping each dimension number to a set of member
     * numbers. Version and AuditTrail entries are never copied from memberMap. Each value set in
     * memberMap must be non-null, and an empty one still yields an empty filter set.
     */
    public static void buildFilterMap(Map<String, Set<Member>> memberMap, Set<Member> metricList,
                                Map<CopyConditionTypeEnum,Map<String,Set<Member>>> allMap,
                                Map<String, Set<String>> filterMap) {
        Set<String> excludeSet= Sets.newHashSet(SysDimensionEnum.Version.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber());
        memberMap.forEach((k,v)->{
            if(!excludeSet.contains(k)) {
                filterMap.put(k, v.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            // This check runs after the plain copy, so a non-empty metricList replaces the metric
            // numbers taken from memberMap.
            if(SysDimensionEnum.Metric.getNumber().equals(k)&& CollectionUtils.isNotEmpty(metricList)) {
                filterMap.put(k, metricList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
        });
        //公共条件
        Map<String, Set<Member>> srcCondition = allMap.get(CopyConditionTypeEnum.NORMAL);
        //获取维度成员
        if (srcCondition != null && !srcCondition.isEmpty()) {

            // NORMAL conditions are applied last. They overwrite any entry already written for the
            // same dimension, but only when their member set is non-empty.
            for (Map.Entry<String, Set<Member>> entry : srcCondition.entrySet()) {
                Set<Member> value = entry.getValue();
                if (CollectionUtils.isNotEmpty(value)) {
                    filterMap.put(entry.getKey(), value.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * desc:
     * 数据锁定校验：任一数据集的复制范围处于锁定范围时返回true
     *
     */
    public static boolean checkDimemsionLock(VersionCopySchemeExecuteEntity versionCopyEntity,Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem) {
        // Returns false right away when there are no business model ids, without looking at any
        // locks. datasetDimAndMem must hold an entry for every dataset id, because the entry for
        // each dataset is read without a null check.
        long modelId = versionCopyEntity.getModelId();
        // 模型维度成员缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        List<Long> businessModelId = versionCopyEntity.getBusinessModelId();
        if (CollectionUtils.isEmpty(businessModelId))  {
            return false;
        }
        // The AuditTrail members, fetched once under view 0 with RangeEnum.ALL_EXCLUDE, stand in
        // for the trail dimension in any dataset that has no trail condition.
        List<Member> allTrailMembers = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, SysDimensionEnum.AuditTrail.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        for (Dataset dataset : datasets) {
            // Each dataset is checked against its own business model's locks.
            IBgmdDataLockCache checker = BgmdDataLockService.getInstance().getDataLockCache(modelId, dataset.getBusModelId());
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> map = datasetDimAndMem.get(dataset.getId());
            //组装所以维度成员
            Map<String,Set<Member>> temp=new HashMap<>(16);
            //公共维度
            Map<String, Set<Member>> normal = map.get(CopyConditionTypeEnum.NORMAL);
            if(normal!=null) {
                temp.putAll(normal);
            }
            //目标维度
            Map<String, Set<Member>> tar = map.get(CopyConditionTypeEnum.TAR);
            if(tar!=null) {
                temp.putAll(tar);
            }
            Map<String,Set<String>> checkMap=new HashMap<>(5);
            // Only the dimensions in CopyConstent.CHECK_LOCK_DIM are checked. A dimension without
            // members is left out, except AuditTrail, which falls back to every trail number.
            for (String s : CopyConstent.CHECK_LOCK_DIM) {
                Set<Member> members = temp.get(s);
                if(CollectionUtils.isNotEmpty(members)){
                    Set<String> memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    checkMap.put(s,memberNumbers);
                }else if(SysDimensionEnum.AuditTrail.getNumber().equals(s)&&CollectionUtils.isNotEmpty(allTrailMembers)){
                    checkMap.put(s,allTrailMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }
            // The method stops at the first dataset whose business-model lock cache reports the
            // scope as locked. A dataset with no lock cache is treated as not locked.
            if(checker != null && checker.isDataLockScope(checkMap)){
                return true;
            }
        }
        return false;
    }
}
