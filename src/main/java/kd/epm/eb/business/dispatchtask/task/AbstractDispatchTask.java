/*
 * Base background task for dispatch jobs. It decodes the context from the job parameters and runs
 * one job per task package at a time under a distributed lock. It calls doExecute, then
 * afterExecute, then reports 100% progress. Business exceptions are turned into custom data
 * {"error": message}, which DispatchTaskHelper.asynTaskCallBack shows to the user. Other
 * exceptions are logged and rethrown. Subclasses override only doExecute.
 */
package kd.epm.eb.business.dispatchtask.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.dispatchtask.DispatchTaskHelper;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.common.util.MapInitHelper;

public class AbstractDispatchTask extends AbstractTask {

    protected static final Log log = LogFactory.getLog(AbstractDispatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Object context = map.get(DispatchTaskHelper.ParamContext);

        // If the parameter is missing or not a String, the task ends without doing anything or
        // reporting progress.
        if (context instanceof String) {
            AbstractDispatchContext dispatchContext = (AbstractDispatchContext) NewGzipUtils.unCompressFormBase64((String) context);
            // The lock key includes the package id, so two dispatch jobs on the same package
            // cannot overlap, while jobs on different packages run in parallel.
            DLock dLock = DLock.createReentrant("bgmd/task/dispatch/" + dispatchContext.getTaskPackageId());
            // 快速模式
            dLock.fastMode();
            try {
                // 最多等待3秒获取任务包锁
                if (dLock.tryLock(3000L)) {
                    doExecute(requestContext, dispatchContext);
                    // afterExecute runs only if doExecute returned normally.
                    afterExecute(requestContext, dispatchContext);
                    feedbackProgress(100);
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前任务包存在任务正在下达，请稍后重试。", "AbstractDispatchTask_1", "epm-eb-business", new Object[0]));
                }
            } catch (Exception e) {
                log.error("fail to executeDispatch : " + requestContext.getTraceId() + e.getMessage(), e);
                // Business errors are fed back rather than rethrown, so their message reaches the
                // caller through the custom data.
                if (e instanceof KDBizException) {
                    feedbackCustomdata(MapInitHelper.ofMap("error", e.getMessage()));
                    return;
                }
                throw e;
            } finally {
                // The lock is released whether the steps succeeded or threw.
                dLock.unlock();
            }
        }
    }

    /**
     * Empty hook that subclasses override with the actual dispatch work.
     */
    public void doExecute(RequestContext requestContext, AbstractDispatchContext context) {
    }

    /**
     * Updates the task flow nodes for the dispatched task ids, scoped by the context's model,
     * year, version and data type.
     */
    public void afterExecute(RequestContext requestContext, AbstractDispatchContext context) {
        TaskFlowServiceHelper.executeTaskFlowNodeUpdate(context.getDispatchTaskIds(), context.getModelId(), context.getYearId(), context.getVersionId(), context.getDataTypeId());
    }

}
