/*
 * Builds, launches and reads back realtime background jobs that carry a dispatch context to a task
 * class. getJobFormInfo gzips the context into a Base64 string under the "context" parameter, and
 * AbstractDispatchTask reads it back under the same key. The job's task class comes from the
 * context itself. getTaskDispatchContext builds a context from a sub-task row. asynTaskCallBack
 * turns the closed job form's result into either an error notification or a follow-up action. A
 * shared common thread pool is also exposed for fire-and-forget work.
 */
package kd.epm.eb.business.dispatchtask;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.common.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

public class DispatchTaskHelper {

	/**
	 * Job parameter key for the compressed context. AbstractDispatchTask.execute looks up the same
	 * constant, so renaming it on one side alone would leave the task with no context.
	 */
	public static final String ParamContext = "context";

	// 后台任务超时时间，单位为毫秒，10分钟
	private static final int defaultTimeout=10*60*1000;
	/**
	 * Each call creates a new job with a random UUID id, so repeated launches never reuse a job.
	 * The job timeout is 600000 ms (10 * 60 * 1000). The form gets its own separate timeout value
	 * of 10000. The job is cancellable, sends a notice on failure and runs as the current user and
	 * language. closeCallBack is called when the progress form closes and is normally handed on to
	 * asynTaskCallBack.
	 */
	public static JobFormInfo getJobFormInfo(String jobName, AbstractDispatchContext context, CloseCallBack closeCallBack) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setlName(new LocaleString(jobName));
		jobInfo.setTaskClassname(context.getTaskClassName());

		jobInfo.setId(UUID.randomUUID().toString());

		// 指定后台任务可取消
		jobInfo.setCanStop(true);
		jobInfo.setCaption(jobName);
		// 失败时发消息通知
		jobInfo.setFailNotify(true);
		jobInfo.setTimeout(defaultTimeout);
		// 指定为实时任务
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(UserUtils.getUserId());
		// The whole context travels as one compressed string, so the context object must be
		// serializable by NewGzipUtils.
		jobInfo.setParams(Collections.singletonMap(ParamContext, NewGzipUtils.compressToBase64(context)));

		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setJobInfo(jobInfo);
		jobFormInfo.setTimeout(10000);

		jobFormInfo.setCloseCallBack(closeCallBack);
		return jobFormInfo;
	}

	/**
	 * Creates the context through its no-arg constructor and fills the model id and the task
	 * package ids from the eb_task row with this id. The package ids are the package plus its
	 * business model, org view, year, version and data type. If no row matches, the context is
	 * returned with only its default values.
	 */
	public static <T extends AbstractDispatchContext> T getTaskDispatchContext(Long subTaskId, Class<T> taskClazz) {
		T context = createInstance(taskClazz);
		// 子任务信息查询
		DynamicObject subTask = QueryServiceHelper.queryOne("eb_task",
				"model,tasklist,tasklist.bizmodel,tasklist.orgview,tasklist.year,tasklist.version,tasklist.datatype",
				new QFilter("id", "=", subTaskId).toArray());
		if (subTask != null) {
			context.setModelId(subTask.getLong("model"));
			context.setTaskPackageId(subTask.getLong("tasklist"));
			context.setBizModelId(subTask.getLong("tasklist.bizmodel"));
			context.setOrgViewId(subTask.getLong("tasklist.orgview"));
			context.setYearId(subTask.getLong("tasklist.year"));
			context.setVersionId(subTask.getLong("tasklist.version"));
			context.setDataTypeId(subTask.getLong("tasklist.datatype"));
		}
		return context;
	}


	/**
	 * Needs an accessible no-arg constructor. Reflection failures are rethrown unchecked, wrapped
	 * in RuntimeException.
	 */
	public static <T> T createInstance(Class<T> taskClazz) {
		try {
			return taskClazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 异步任务回调处理
	 * @param closedCallBackEvent 关闭回调事件
	 * @param backExecute 任务成功且无返回数据时执行
	 * @param view 用于提示错误信息的视图
	 */
	public static void asynTaskCallBack(ClosedCallBackEvent closedCallBackEvent, Runnable backExecute, IFormView view) {
		// Acts only when the return data is a Map holding "taskinfo". Closing the form without
		// such data does nothing.
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData instanceof Map && ((Map<?, ?>) returnData).containsKey("taskinfo")) {
			TaskInfo taskInfo = SerializationUtils.fromJsonString((String)((Map<?, ?>) returnData).get("taskinfo"), TaskInfo.class);
			String data = taskInfo.getData();
			// Non-null data means the task fed back custom data. An error is shown only if that
			// data has an "error" key, and backExecute is skipped either way.
			if (data != null) {
				Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
				if (map.containsKey("error")) {
					view.showErrorNotification(String.valueOf(map.get("error")));
				}
			} else if(!taskInfo.isFailure()) {
				backExecute.run();
			}
		}
	}

	/**
	 * Fire-and-forget: the runnable goes to the shared common pool and its result or exception is
	 * not returned to the caller.
	 */
	public static void asyExecute(Runnable runnable) {
		getThreadPools().execute(runnable);
	}

	public static ThreadPool getThreadPools() {
		return EpmThreadPools.CommPools;
	}
}
