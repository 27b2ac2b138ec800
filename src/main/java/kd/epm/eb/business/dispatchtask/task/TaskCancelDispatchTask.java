/*
 * Cancels the dispatch of the given sub-tasks for the given orgs within one task package. It finds
 * the decomposition records linked to the dispatch and builds report-process requests from them.
 * It then deletes, in order, the report-process links, the process tasks, the dispatch data and
 * the decomposition–dispatch link records. Finally the dispatch records are set back to SAVE
 * status. Progress is reported from 20 to 90, and the base class reports 100 after afterExecute.
 */
package kd.epm.eb.business.dispatchtask.task;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDispatchContext;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;

public class TaskCancelDispatchTask extends AbstractDispatchTask {

    @Override
    public void doExecute(RequestContext requestContext, AbstractDispatchContext context) {
        executeTaskCancelDispatch((TaskCancelDispatchContext) context);
    }

    /**
     * 取消下达
     */
    private void executeTaskCancelDispatch(TaskCancelDispatchContext context) {
        Long modelId = context.getModelId();
        Long packageId = context.getTaskPackageId();

        Set<Long> orgIds = context.getOrgIds();
        Set<Long> executeSubTaskIds = context.getExecuteSubTaskIds();

        ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();
        TaskDispatchService taskDispatchService = TaskDispatchService.getInstance();
        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

        // 查询传递的分解记录
        Map<Long, Set<Long>> dispatchRelDecomposeIdMap = decomposeService.getDispatchRelDecomposeIds(executeSubTaskIds, orgIds);
        // 构建请求
        List<BaseRptProcessRequest> reportProcess = decomposeService.getBaseRptProcessRequest(context, dispatchRelDecomposeIdMap, null, true);
        reportProcess.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.TASK));

        feedbackProgress(20);
        //取消表单与任务的处理任务关联
        reportProcessAggService.deleteReportProcess(reportProcess, modelId);

        feedbackProgress(40);
        //删除处理任务
        taskDispatchService.deleteTaskProcess(modelId, executeSubTaskIds, orgIds);

        feedbackProgress(60);
        // 删除下达数据
        taskDispatchService.deleteTaskDispatchData(executeSubTaskIds, orgIds);

        feedbackProgress(80);
        //删除分解 与 （源目标）下达 的关联记录
        taskDispatchService.deleteTaskDecomposeDispatchRecord(executeSubTaskIds, orgIds);

        feedbackProgress(90);
        //将下达记录状态更新为保存
        taskDispatchService.updateTaskDispatchSaveRecord(TaskDispatchStatusEnum.SAVE, packageId, executeSubTaskIds, orgIds, null);
    }

}
