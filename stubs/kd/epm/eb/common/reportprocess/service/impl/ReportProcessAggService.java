// Stand-in for the application's report-process service: one eb_reportprocess row per sub-task,
// org and template of a request, saved when missing and deleted on cancel.
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.utils.UserUtils;

public class ReportProcessAggService {

    private static final String ENTITY = "eb_reportprocess";
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    public void deleteReportProcess(List<BaseRptProcessRequest> requests, Long modelId) {
        for (BaseRptProcessRequest request : requests) {
            DeleteServiceHelper.delete(ENTITY, filter(request, modelId).and("template", "in", request.getTemplateIds()).toArray());
        }
    }

    /** userId: the creator of the new rows, the current user when null. */
    public void saveReportProcess(List<BaseRptProcessRequest> requests, Long modelId, Long userId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (BaseRptProcessRequest request : requests) {
            for (Long templateId : request.getTemplateIds()) {
                if (QueryServiceHelper.exists(ENTITY, filter(request, modelId).and("template", "=", templateId).toArray())) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", modelId);
                row.set("task", request.getTaskId());
                row.set("entity", request.getOrgId());
                row.set("template", templateId);
                row.set("period", request.getYearId());
                row.set("version", request.getVersionId());
                row.set("datatype", request.getDataTypeId());
                row.set("creator", userId == null ? UserUtils.getUserId() : userId);
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static QFilter filter(BaseRptProcessRequest request, Long modelId) {
        return new QFilter("model", "=", modelId).and("task", "=", request.getTaskId()).and("entity", "=", request.getOrgId());
    }
}
