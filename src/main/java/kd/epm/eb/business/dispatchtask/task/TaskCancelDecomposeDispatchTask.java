/*
 * Cancels decomposition for selected decomposition records of one sub-task. It first maps the
 * records to their templates and collects records whose org equals the to-org. It then removes the
 * report-process links and the source sub-task's process-task links, and deletes the records
 * passed on from these ones. Finally it resets the selected records to saved status. Process data
 * permissions are refreshed only when a to-org match was found. Progress goes from 10 to 90 here,
 * and the base class reports 100 after afterExecute.
 */
package kd.epm.eb.business.dispatchtask.task;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDecomposeDispatchContext;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.task.TaskDecomposeService;

public class TaskCancelDecomposeDispatchTask extends AbstractDispatchTask {


    @Override
    public void doExecute(RequestContext requestContext, AbstractDispatchContext context) {
        doCancelDecompose((TaskCancelDecomposeDispatchContext) context);
    }

    private void doCancelDecompose(TaskCancelDecomposeDispatchContext context) {
        Long modelId = context.getModelId();
        Long taskId = context.getTaskId();

        // to组织
        Long toOrgId = context.getToOrgId();
        // 取消分解的分解记录
        Set<Long> needCancelIds = context.getNeedCancelIds();

        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

        feedbackProgress(10);

        // 收集to组织与下达组织一致的情况
        Set<Long> toOrgEqualsOrgDecomposeIds = new HashSet<>(16);
        // 查询分解记录与模板的关系
        Map<Long, Set<TemplateEntityDto>> taskTemplateEntityDtoMap = decomposeService.getTaskDecomposedTemplateOrgDtoMap(modelId,
                Collections.singletonMap(taskId, needCancelIds), toOrgId, toOrgEqualsOrgDecomposeIds);

        feedbackProgress(30);
        // 构建请求并删除表单与任务的处理任务关联
        List<BaseRptProcessRequest> baseRptProcessRequests = decomposeService.createReportProcess(context, taskTemplateEntityDtoMap, true);
        // Each request is marked as a task-level cancel before the report-process links are
        // deleted.
        baseRptProcessRequests.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.TASK));
        ReportProcessAggService.getInstance().deleteReportProcess(baseRptProcessRequests, modelId);

        feedbackProgress(50);
        // 删除源子任务分解记录的处理任务关联
        decomposeService.deleteTaskProcess(Sets.newHashSet(taskId), taskTemplateEntityDtoMap);

        feedbackProgress(70);
        // 删除传递的分解记录
        decomposeService.deleteToLinkDecomposeRecord(Collections.singletonMap(taskId, needCancelIds), false);

        feedbackProgress(80);
        // 更新分解记录
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskdecompose_entity", "status,modifydate", new QFilter("id", "in", needCancelIds).toArray());
        Date date = new Date();
        for (DynamicObject dy : objects) {
            dy.set("status", TaskDecomposeStatus.SAVE.getValue());
            dy.set("modifydate", date);
        }
        SaveServiceHelper.save(objects);

        feedbackProgress(90);
        // 存在to组织与下达组织一致的分解记录时，更新处理任务数据权限
        if (!toOrgEqualsOrgDecomposeIds.isEmpty()) {
            decomposeService.updateProcessRelUserOfLeafDeSelf(modelId, taskId, toOrgId, true, true);
        }
    }
}
