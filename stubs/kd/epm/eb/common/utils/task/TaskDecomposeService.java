// Stand-in for the application's task decomposition engine. A decompose record
// (eb_taskdecompose_entity) gives a sub-task's templates (all of the sub-task's when it names none)
// to an org; the dispatch makes one per org with no parent, and each decomposition below it points
// at the record it came from through parentdecompose. Processing tasks (eb_taskprocess) are per
// sub-task, org and template.
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.task.TaskDecomposeRecord;

public class TaskDecomposeService {

    private static final String DECOMPOSE = "eb_taskdecompose_entity";
    private static final String PROCESS = "eb_taskprocess";
    private static final TaskDecomposeService INSTANCE = new TaskDecomposeService();

    public static TaskDecomposeService getInstance() {
        return INSTANCE;
    }

    /** The records that the dispatch of the sub-tasks made for the orgs, by sub-task. */
    public Map<Long, Set<Long>> getDispatchRelDecomposeIds(Set<Long> subTaskIds, Set<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(DECOMPOSE, "id,task,parentdecompose",
                new QFilter("task", "in", subTaskIds).and("org", "in", orgIds).toArray())) {
            if (record.getLong("parentdecompose") == 0L) {
                result.computeIfAbsent(record.getLong("task"), k -> new HashSet<>(16)).add(record.getLong("id"));
            }
        }
        return result;
    }

    /** One request per record: its org and templates in the context's year, version and data type. */
    public List<BaseRptProcessRequest> getBaseRptProcessRequest(AbstractDispatchContext context, Map<Long, Set<Long>> taskDecomposeIds,
            Long toOrgId, boolean cancel) {
        List<BaseRptProcessRequest> requests = new ArrayList<>();
        taskDecomposeIds.forEach((taskId, ids) -> {
            for (DynamicObject record : BusinessDataServiceHelper.load(DECOMPOSE, "org,templates", new QFilter("id", "in", ids).toArray())) {
                requests.add(request(context, taskId, record.getLong("org.id"), templateIds(record, taskId)));
            }
        });
        return requests;
    }

    public TaskDecomposeRecord buildTaskDecomposeRecord(DynamicObject record, IModelCacheHelper modelCacheHelper) {
        return new TaskDecomposeRecord(record.getLong("id"), record.getLong("org.id"), record.getLong("orgview.id"),
                baseDataIds(record.getDynamicObjectCollection("executors")), baseDataIds(record.getDynamicObjectCollection("supervisors")));
    }

    /** Adds to each sub-task the templates that its decompose records name and it lacks. */
    public void dispatchTaskAddTemplate(AbstractDispatchContext context, Set<Long> taskIds) {
        for (Long taskId : taskIds) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "eb_task");
            Set<Long> missing = new HashSet<>(16);
            for (DynamicObject record : BusinessDataServiceHelper.load(DECOMPOSE, "templates", new QFilter("task", "=", taskId).toArray())) {
                missing.addAll(baseDataIds(record.getDynamicObjectCollection("templates")));
            }
            DynamicObjectCollection templates = task.getDynamicObjectCollection("templates");
            missing.removeAll(baseDataIds(templates));
            if (!missing.isEmpty()) {
                missing.forEach(templateId -> templates.addNew().set("fbasedataid", templateId));
                SaveServiceHelper.save(new DynamicObject[]{task});
            }
        }
    }

    /** Makes or updates the processing task of each taskId_orgId_templateId key for the orgs. */
    public void distributionTaskProcess(Long modelId, List<Long> taskIds, Set<Long> orgIds, Map<String, TaskDecomposeRecord> recordMap) {
        List<DynamicObject> processes = new ArrayList<>();
        recordMap.forEach((key, record) -> {
            String[] ids = key.split("_");
            Long taskId = Long.valueOf(ids[0]);
            Long orgId = Long.valueOf(ids[1]);
            Long templateId = Long.valueOf(ids[2]);
            if (!taskIds.contains(taskId) || !orgIds.contains(orgId)) {
                return;
            }
            DynamicObject process = BusinessDataServiceHelper.loadSingle(PROCESS, "", new QFilter("model", "=", modelId)
                    .and("task", "=", taskId).and("org", "=", orgId).and("template", "=", templateId).toArray());
            if (process == null) {
                process = BusinessDataServiceHelper.newDynamicObject(PROCESS);
                process.set("model", modelId);
                process.set("task", taskId);
                process.set("org", orgId);
                process.set("template", templateId);
            }
            process.set("orgview", record.getOrgViewId());
            process.set("decompose", record.getId());
            setUsers(process, "executors", record.getExecutorIds());
            setUsers(process, "supervisors", record.getSupervisorIds());
            processes.add(process);
        });
        SaveServiceHelper.save(processes.toArray(new DynamicObject[0]));
    }

    /**
     * The org's own processing tasks take their users from the org's decomposition to itself while
     * that is DECOMPOSED, else from the record the dispatch made for the org.
     */
    public void updateProcessRelUserOfLeafDeSelf(Long modelId, Long taskId, Long orgId, boolean executor, boolean supervisor) {
        DynamicObject source = null;
        for (DynamicObject record : BusinessDataServiceHelper.load(DECOMPOSE, "", new QFilter("model", "=", modelId)
                .and("task", "=", taskId).and("org", "=", orgId).toArray())) {
            boolean self = record.getLong("parentdecompose") != 0L;
            if ((self && TaskDecomposeStatus.DECOMPOSED.getValue().equals(record.getString("status"))) || (!self && source == null)) {
                source = record;
            }
        }
        if (source == null) {
            return;
        }
        DynamicObject[] processes = BusinessDataServiceHelper.load(PROCESS, "", new QFilter("model", "=", modelId)
                .and("task", "=", taskId).and("org", "=", orgId).toArray());
        for (DynamicObject process : processes) {
            if (executor) {
                setUsers(process, "executors", baseDataIds(source.getDynamicObjectCollection("executors")));
            }
            if (supervisor) {
                setUsers(process, "supervisors", baseDataIds(source.getDynamicObjectCollection("supervisors")));
            }
        }
        SaveServiceHelper.save(processes);
    }

    /**
     * The template and org pairs of the records and of the decompositions below them, by sub-task;
     * records of the to-org itself go into toOrgEqualsOrgIds instead.
     */
    public Map<Long, Set<TemplateEntityDto>> getTaskDecomposedTemplateOrgDtoMap(Long modelId, Map<Long, Set<Long>> taskDecomposeIds,
            Long toOrgId, Set<Long> toOrgEqualsOrgIds) {
        Map<Long, Set<TemplateEntityDto>> result = new HashMap<>(16);
        taskDecomposeIds.forEach((taskId, ids) -> {
            Set<TemplateEntityDto> dtos = result.computeIfAbsent(taskId, k -> new HashSet<>(16));
            Set<Long> all = new HashSet<>(ids);
            all.addAll(linkedIds(ids));
            for (DynamicObject record : BusinessDataServiceHelper.load(DECOMPOSE, "id,org,templates", new QFilter("model", "=", modelId)
                    .and("id", "in", all).toArray())) {
                long orgId = record.getLong("org.id");
                if (toOrgId != null && orgId == toOrgId) {
                    toOrgEqualsOrgIds.add(record.getLong("id"));
                } else {
                    templateIds(record, taskId).forEach(templateId -> dtos.add(new TemplateEntityDto(templateId, orgId)));
                }
            }
        });
        return result;
    }

    /** One request per sub-task and org, with that org's templates. */
    public List<BaseRptProcessRequest> createReportProcess(AbstractDispatchContext context, Map<Long, Set<TemplateEntityDto>> taskTemplateEntityMap,
            boolean cancel) {
        List<BaseRptProcessRequest> requests = new ArrayList<>();
        taskTemplateEntityMap.forEach((taskId, dtos) -> {
            Map<Long, Set<Long>> orgTemplates = new HashMap<>(16);
            dtos.forEach(dto -> orgTemplates.computeIfAbsent(dto.getEntityId(), k -> new HashSet<>(16)).add(dto.getTemplateId()));
            orgTemplates.forEach((orgId, templateIds) -> requests.add(request(context, taskId, orgId, templateIds)));
        });
        return requests;
    }

    public void deleteTaskProcess(Set<Long> taskIds, Map<Long, Set<TemplateEntityDto>> taskTemplateEntityMap) {
        taskTemplateEntityMap.forEach((taskId, dtos) -> {
            if (taskIds.contains(taskId)) {
                dtos.forEach(dto -> DeleteServiceHelper.delete(PROCESS, new QFilter("task", "=", taskId)
                        .and("org", "=", dto.getEntityId()).and("template", "=", dto.getTemplateId()).toArray()));
            }
        });
    }

    /** Deletes the decompositions made below the records, and the records too when deleteSelf. */
    public void deleteToLinkDecomposeRecord(Map<Long, Set<Long>> taskDecomposeIds, boolean deleteSelf) {
        taskDecomposeIds.values().forEach(ids -> {
            Set<Long> delete = linkedIds(ids);
            if (deleteSelf) {
                delete.addAll(ids);
            }
            DeleteServiceHelper.delete(DECOMPOSE, new QFilter("id", "in", delete).toArray());
        });
    }

    /** Every record below the given ones through parentdecompose. */
    private static Set<Long> linkedIds(Set<Long> ids) {
        Set<Long> linked = new HashSet<>(16);
        Set<Long> parents = ids;
        while (!parents.isEmpty()) {
            Set<Long> children = new HashSet<>(16);
            for (DynamicObject record : BusinessDataServiceHelper.load(DECOMPOSE, "id", new QFilter("parentdecompose", "in", parents).toArray())) {
                if (linked.add(record.getLong("id"))) {
                    children.add(record.getLong("id"));
                }
            }
            parents = children;
        }
        return linked;
    }

    private static Set<Long> templateIds(DynamicObject record, Long taskId) {
        Set<Long> templateIds = baseDataIds(record.getDynamicObjectCollection("templates"));
        return templateIds.isEmpty() ? BgTaskDeployListService.getInstance().getSubTaskTemplateIds(taskId) : templateIds;
    }

    private static Set<Long> baseDataIds(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>(16);
        rows.forEach(row -> ids.add(row.getLong("fbasedataid.id")));
        return ids;
    }

    private static void setUsers(DynamicObject process, String field, Set<Long> userIds) {
        DynamicObjectCollection users = process.getDynamicObjectCollection(field);
        users.clear();
        userIds.forEach(userId -> users.addNew().set("fbasedataid", userId));
    }

    private static BaseRptProcessRequest request(AbstractDispatchContext context, Long taskId, Long orgId, Set<Long> templateIds) {
        return new BaseRptProcessRequest(taskId, orgId, templateIds, context.getYearId(), context.getVersionId(), context.getDataTypeId());
    }
}
