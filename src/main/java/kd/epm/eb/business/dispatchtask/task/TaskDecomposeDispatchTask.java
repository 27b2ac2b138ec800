/*
 * Decomposes one sub-task to a target org for the selected decomposition records. It loads the
 * records and sorts them: those whose org equals the to-org only trigger a permission refresh. The
 * rest get report-level keys and process-task distribution. Before any write it aborts on a
 * conflicting decomposed record of the same task. After the templates are added and the records
 * marked decomposed, process tasks are distributed and report-process links are saved. Progress
 * runs from 20 to 90.
 */
package kd.epm.eb.business.dispatchtask.task;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskDecomposeDispatchContext;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.task.TaskDecomposeService;

public class TaskDecomposeDispatchTask extends AbstractDispatchTask {

	@Override
	public void doExecute(RequestContext requestContext, AbstractDispatchContext context) {
		doDecompose((TaskDecomposeDispatchContext) context);
	}

	private void doDecompose(TaskDecomposeDispatchContext context) {
		Long modelId = context.getModelId();
		Long taskId = context.getTaskId();
		Long toOrgId = context.getToOrgId();

		Set<Long> needDecomposeIds = context.getNeedDecomposeIds();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();
		// Fallback templates for a record that lists none of its own.
		Set<Long> subTaskTemplateIds = BgTaskDeployListService.getInstance().getSubTaskTemplateIds(taskId);

		// Set when a record's org is the to-org. Such orgs are kept out of decomposeOrgIds and the
		// key map.
		boolean existToOrgEqualsOrg = false;
		Set<Long> decomposeOrgIds = new HashSet<>(16);

		//任务-组织-报表 映射
		Map<String, TaskDecomposeRecord> taskDecomposeRecordMap = new HashMap<>(16);
		String selectFields = "id,org,task,status,modifier,modifydate,manager,supervisors,executors,templates,parentdecompose,model,orgview,longnumber";
		DynamicObject[] decomposeRecords = BusinessDataServiceHelper.load("eb_taskdecompose_entity", selectFields,
				new QFilter("id", "in", needDecomposeIds).toArray());
		for (DynamicObject dy : decomposeRecords) {
			long orgId = dy.getLong("org.id");
			if (IDUtils.equals(orgId, toOrgId)) {
				existToOrgEqualsOrg = true;
			} else {
				decomposeOrgIds.add(orgId);
				TaskDecomposeRecord decomposeRecord = decomposeService.buildTaskDecomposeRecord(dy, modelCacheHelper);
				DynamicObjectCollection templates = dy.getDynamicObjectCollection("templates");
				// A record with no templates covers every template of the sub-task. If the
				// sub-task also has none, the record adds no keys.
				if (CollectionUtils.isNotEmpty(templates)) {
					templates.forEach(template -> taskDecomposeRecordMap.put(taskId + "_" + orgId + "_" + template.getLong("fbasedataid.id"), decomposeRecord));
				} else {
					subTaskTemplateIds.forEach(templateId -> taskDecomposeRecordMap.put(taskId + "_" + orgId + "_" + templateId, decomposeRecord));
				}
			}
		}

		// Aborts if any other decomposed record of this task, for one of these orgs, matches
		// template id 0. The exception is thrown before anything is saved, and the base class
		// shows its message to the user.
		if (QueryServiceHelper.exists("eb_taskdecompose_entity", new QFilter("model", "=", modelId)
				.and("task", "=", taskId).and("id", "not in", needDecomposeIds).and("org", "in", decomposeOrgIds)
				.and("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue()).and("templates.fbasedataid.id", "=", 0L).toArray())) {
			throw new KDBizException(ResManager.loadKDString("同一个子任务下存在多个相同的组织，请联系管理员。", "BgTaskDecomposePlugin_24", "epm-eb-formplugin",
					new Object[0]));
		}

		feedbackProgress(20);
		// Templates are added before the status update and the distribution that follow.
		decomposeService.dispatchTaskAddTemplate(context, Collections.singleton(taskId));

		feedbackProgress(30);
		Date date = new Date();
		// Every loaded record is marked DECOMPOSED, including the to-org ones excluded from
		// distribution. All of them share one timestamp.
		for (DynamicObject ob : decomposeRecords) {
			ob.set("status", TaskDecomposeStatus.DECOMPOSED.getValue());
			ob.set("modifydate", date);
		}
		SaveServiceHelper.save(decomposeRecords);

		feedbackProgress(40);
		// Distribution covers only non-to-org orgs, using the keys built above.
		decomposeService.distributionTaskProcess(modelId, Lists.newArrayList(taskId), decomposeOrgIds, taskDecomposeRecordMap);

		feedbackProgress(60);
		// To-org records get no distributed process task, so their process users are updated here
		// instead, with the same flags the cancel path uses.
		if (existToOrgEqualsOrg) {
			decomposeService.updateProcessRelUserOfLeafDeSelf(modelId, taskId, toOrgId, true, true);
		}

		feedbackProgress(70);
		// Requests are built for all selected ids, including the to-org ones, with the to-org and
		// a false flag. Both cancel paths pass true for this flag.
		List<BaseRptProcessRequest> baseRptProcessRequests = decomposeService.getBaseRptProcessRequest(context,
				MapInitHelper.ofMap(taskId, needDecomposeIds), toOrgId, false);

		feedbackProgress(90);
		// Report-process links are saved last, after the process tasks exist.
		ReportProcessAggService.getInstance().saveReportProcess(baseRptProcessRequests, modelId, null);
	}
}
