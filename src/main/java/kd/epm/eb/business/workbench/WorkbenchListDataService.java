/*
 * Builds the rows of the budget workbench report list for one model, entity, period, version and
 * data type. getWorkbenchReportList queries the report process records and keeps those whose
 * template is in the user's own tasks or passes the template permission check, up to a configured
 * cap. It then loads details in batches, keyed by the report ids and approval bill ids that the
 * filter step collected: submit descriptions, audit type text, next auditors, the latest reject
 * opinion, version-difference flags and sub-bills. buildReportEntryList merges all of this into
 * ReportEntryDto objects. The filter must run before every lookup, because it fills the id sets
 * they read; the service itself keeps no per-call state.
 */
package kd.epm.eb.business.workbench;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang.time.DateFormatUtils;

public class WorkbenchListDataService {
    private static final Log log = LogFactory.getLog(WorkbenchListDataService.class);
    
    /**
     * Holder idiom: the JVM creates the single instance on the first getInstance call, and class
     * initialisation makes that creation thread-safe without locking.
     */
    private static class InnerClass{
        private static final WorkbenchListDataService instance = new WorkbenchListDataService();
    }
    
    public static WorkbenchListDataService  getInstance(){
        return InnerClass.instance;
    }
    
    /**
     * Private, so the instance from getInstance is the only one.
     */
    private  WorkbenchListDataService(){
        
    }
    
    /**
     * Returns an empty list when no report process matches the dimensions. Otherwise the steps run
     * in a fixed order, and LogStats records the end of each one in a single info log line. In
     * task-only mode the template permissions are never loaded, so only the user's task templates
     * can pass the filter.
     */
    public List<ReportEntryDto> getWorkbenchReportList(
            Long modelId, Long periodId, Long versionId,
            Long datatypeId, Long entityId, Long entityViewId,
            boolean isOnlyTask, QFilter qFilter) {
        LogStats stats = new LogStats("getWorkbenchReportList-log:");
        stats.addInfo("getWorkbenchReportList-start.");

        DynamicObjectCollection reportList = getReportProcessList(modelId, periodId, versionId, 
                datatypeId,entityId,qFilter);
        if (CollectionUtils.isEmpty(reportList)) {
            log.error("getWorkbenchReportList reportList is empty");
            return Collections.emptyList();
        }
        stats.add("getReportProcessList end. reportList size=" + reportList.size());

        TemplateUserQueryResult templateUserQueryResult = null;
        // When task-only, templateUserQueryResult stays null. filterReportAndBillIds does not
        // check permissions in that mode, so null has no effect there.
        if (!isOnlyTask) {
            templateUserQueryResult = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET,
                    null, Collections.singleton(entityId), entityViewId);
        }
        stats.add("getUserTemplatePermDetails end");

        // getMyTaskTemplateIds never returns null. An empty set therefore drops every report in
        // task-only mode, and otherwise sends every report to the permission check.
        Set<Long> myTaskTemplateIds = getMyTaskTemplateIds(modelId, periodId, versionId,
                datatypeId, entityId,entityViewId);
        stats.add("getMyTaskTemplateIds end");

        // These sets are filled as outputs by filterReportAndBillIds and hold only the ids of
        // reports that were kept. Every later batch lookup is limited to those ids.
        Set<Long> reportIds = new HashSet<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        DynamicObjectCollection filterReportList = filterReportAndBillIds(
                reportList,
                reportIds, approveBillIds,
                templateUserQueryResult,
                myTaskTemplateIds, isOnlyTask);
        stats.add( "getReportAndBillIds end, reportIds size=" + reportIds.size());
        Map<Long, String> reportSubmitDescMap = getReportSubmitDescMap(reportIds);
        stats.add( "getReportSubmitDescMap end");

        Map<Long, String> billAuditTypeMap = getBillAuditTypeMap(approveBillIds);
        stats.add( "getBillAuditTypeMap end");
        Map<String, String> billAuditorMap = getBillAuditorMap(approveBillIds);
        stats.add( "getBillAuditorMap end");
        //更新驳回标记
        Map<Long, String> rejectOpinionMap= new HashMap<>(16);
        Map<Long, String> rejectStatusMap= new HashMap<>(16);
        setReportRejectInfo(reportIds, approveBillIds, rejectOpinionMap, rejectStatusMap);
        stats.add( "setReportRejectInfo end");
        
        Set<Long> hasVerDiffReportIds = getReportIdsForVersionDiff(reportIds);
        stats.add( "getReportIdsForVersionDiff end");

        Map<Long,List<ApproveBillInfo>> mainSubBillMap = getMainSubBillMap(approveBillIds);
        stats.add( "getMainSubBillMap end");
        List<ReportEntryDto> reportEntryList = buildReportEntryList(filterReportList,
                reportSubmitDescMap, billAuditTypeMap, billAuditorMap, hasVerDiffReportIds, rejectOpinionMap, rejectStatusMap,mainSubBillMap);
        stats.add( "buildReportEntryList end");
        stats.addInfo("getWorkbenchReportList-end.");
        log.info(stats.toString());
        return reportEntryList;
    }

    /**
     * Returns an immutable empty map without calling the helper when there are no bill ids.
     * Otherwise the result maps each main bill id to its sub-bill list.
     */
    public Map<Long, List<ApproveBillInfo>> getMainSubBillMap(Set<Long> mainBillIds) {
        if (CollectionUtils.isEmpty(mainBillIds)) {
            return Collections.emptyMap();
        }
        return ApproveBillHelper.getSubApproveBillLists(mainBillIds, false);
    }

    /**
     * 获取驳回时间最近的一个驳回意见
     */
    public void setReportRejectInfo(Set<Long> reportIds, Set<Long> approveBillIds,
            Map<Long, String> rejectOpinionMap, Map<Long, String> rejectStatusMap) {
        // With either id set empty, the method returns at once and leaves both output maps
        // untouched, so callers see no reject info.
        if (CollectionUtils.isEmpty(reportIds) || CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only rows flagged as the current instance are read. Each row must match both a listed
        // report and a listed approval bill.
        sqlBuilder.append("select fprocessid, frejectstatus, fopinion, frejecttime, fdiscard from t_eb_approverejectopinion "
                + "where fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", reportIds.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebillid", approveBillIds.toArray());
        Map<Long, Timestamp> rejectTimeMap = new HashMap<>(16);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("getReportRejectList", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                // Keeps one row per process id: the one with the latest reject time. Example: rows
                // at 10:00 and then 11:00; the 11:00 row replaces the first because 10:00 is
                // before 11:00. A row with a null time only wins when nothing is stored yet.
                // Because it stores null, the next row for that process then wins whatever its
                // time.
                Timestamp prevRejectTime = rejectTimeMap.get(processId);
                if (prevRejectTime == null
                        || (rejectTime != null && prevRejectTime.before(rejectTime))) {
                    rejectTimeMap.put(processId, rejectTime);
                    rejectStatusMap.put(processId, row.getString("frejectstatus"));
                    //丢弃驳回意见，不显示
                    String discard = row.getString("fdiscard");
                    // Only an opinion marked "0" in fdiscard is stored. A discarded winning row
                    // still updates the time and status, and removes an older opinion.
                    if ("0".equals(discard)) {
                        rejectOpinionMap.put(processId, row.getString("fopinion"));
                    } else {
                        rejectOpinionMap.remove(processId);
                    }
                }
            }
        }
    }

    /**
     * Returns the reports that have at least one bgm_versioncontrast record with diffcount above
     * zero. An empty input gives an immutable empty set without a query.
     */
    public Set<Long> getReportIdsForVersionDiff(Set<Long> reportIds) {
        if (CollectionUtils.isEmpty(reportIds)) {
            return Collections.emptySet();
        }
        QFilter filter = new QFilter("report.id", "in", reportIds);
        filter.and("diffcount", ">", 0);
        DynamicObjectCollection versionConstrastList = QueryServiceHelper.query("bgm_versioncontrast",
                "report.id", filter.toArray());
        Set<Long> hasVersionDiffReportIds = new HashSet<>(versionConstrastList.size());
        for (DynamicObject versionConstrast : versionConstrastList) {
            hasVersionDiffReportIds.add(versionConstrast.getLong("report.id"));
        }
        return hasVersionDiffReportIds;
    }

    /**
     * The ids are turned into strings because getNextAuditor takes string keys. That is why
     * buildReportEntryList looks auditors up with approveBillId.toString().
     */
    public Map<String, String> getBillAuditorMap(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return Collections.emptyMap();
        }
        Set<String> pkIds = approveBillIds.stream().map(String::valueOf).collect(Collectors.toSet());
        return ApproveUtils.getInstance().getNextAuditor(pkIds);
    }

    /**
     * Builds the audit text for each bill. A LOCAL audit type gives the local-audit text with the
     * bill number. Any other type gives the workflow text, with the source bill number appended
     * after ";" when one exists; bill "B1" with source "S9" shows "B1;S9". Bills not found in
     * eb_approvebill get no entry.
     */
    public Map<Long, String> getBillAuditTypeMap(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return Collections.emptyMap();
        }
        // Source bill numbers are fetched up front for all bills, although only non-local bills
        // use them.
        Map<Long, String> srcBillNoMap = RejectOnReportService.getInstance().getSrcBillNo(approveBillIds);

        Map<Long, String> auditTypeMap = new HashMap<>(approveBillIds.size());
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id, billno, audittype", qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            String auditType = approveBill.getString("audittype");
            String billNos = approveBill.getString("billno");
            String auditInfo;
            if (AuditTypeEnum.LOCAL.getType().equals(auditType)) {
                auditInfo = ResManager.loadKDString("本地审核：%s", "ApproveUtils_0",
                        "epm-eb-business", new Object[] { billNos });
            } else {
                String srcBillNo = srcBillNoMap.get(billId);
                if (StringUtils.isNotEmpty(srcBillNo)) {
                    billNos = billNos + ";" + srcBillNo;
                }
                auditInfo = ResManager.loadKDString("工作流审核-审核单据：%s", "ApproveUtils_1",
                        "epm-eb-business", new Object[] { billNos });
            }
            auditTypeMap.put(billId, auditInfo);
        }
        return auditTypeMap;
    }

    /**
     * Returns the approval description per report id, or an immutable empty map for no ids.
     */
    public Map<Long, String> getReportSubmitDescMap(Set<Long> reportIds) {
        if (CollectionUtils.isEmpty(reportIds)) {
            return Collections.emptyMap();
        }
        return ApproveUtils.getInstance().getApproveDescMap(reportIds);
    }

    /**
     * Returns the kept reports in input order and fills reportIds and approveBillIds as side
     * outputs. Callers must pass mutable sets.
     */
    public DynamicObjectCollection filterReportAndBillIds(DynamicObjectCollection reportList,
            Set<Long> reportIds,
            Set<Long> approveBillIds,
            TemplateUserQueryResult templateUserQueryResult, 
            Set<Long> myTaskTemplateIds,
            boolean isOnlyTask) {
        int maxReportCount = getMaxReportCount();
        DynamicObjectCollection reportProcessList = new DynamicObjectCollection();
        int count = 0;
        for (DynamicObject report : reportList) {
            Long rptEntityId = report.getLong("entity.id");
            Long rptTemplateId = report.getLong("template.id");
            // Task-only mode keeps a report only if its template is one of the user's task
            // templates. Otherwise a report outside the task set is still kept when
            // hasTemplatePerm allows its entity and template. A null task set keeps every report
            // in both modes.
            if (isOnlyTask) {
                if (myTaskTemplateIds != null && !myTaskTemplateIds.contains(rptTemplateId)) {
                    continue;
                }
            } else if (myTaskTemplateIds != null && !myTaskTemplateIds.contains(rptTemplateId)) {
                boolean hasTemplatePerm = hasTemplatePerm(templateUserQueryResult, rptEntityId, rptTemplateId);
                if (!hasTemplatePerm) {
                    continue;
                }
            }
            // Only reports that pass the filter are counted, and the loop stops at the first one
            // over the cap. With a cap of 5000, the 5001st match ends the loop, so at most 5000
            // are returned.
            count++;
            if (count > maxReportCount) {
                break;
            }
            Long reportId = report.getLong("id");
            reportIds.add(reportId);
            Long approveBillId = report.getLong("approvebill");
            // Reports whose approval bill id IDUtils rejects add no bill id and are kept without
            // one.
            if (IDUtils.isNotNull(approveBillId)) {
                approveBillIds.add(approveBillId);
            }
            reportProcessList.add(report);
        }
        return reportProcessList;
    }

    /**
     * Creates one DTO per report in list order. A report missing from a lookup map keeps that DTO
     * field null. Dates are formatted as "yyyy-MM-dd HH:mm:ss".
     */
    public List<ReportEntryDto> buildReportEntryList(DynamicObjectCollection reportList, 
            Map<Long, String> reportSubmitDescMap,
            Map<Long, String> billAuditTypeMap, Map<String, String> billAuditorMap, 
            Set<Long> hasVerDiffReportIds,
            Map<Long,String> rejectOpinionMap,Map<Long,String> rejectStatusMap, Map<Long,List<ApproveBillInfo>> mainSubBillMap) {
        List<ReportEntryDto> reportEntryList = new ArrayList<>(reportList.size());
        for (DynamicObject report : reportList) {
            Long reportId = report.getLong("id");
            String status = report.getString("status");
            
            ReportEntryDto reportEntryDto = new ReportEntryDto();
            reportEntryDto.setReportProcessId(reportId);
            reportEntryDto.setTemplateId(report.getLong("template.id"));
            reportEntryDto.setTemplateNumber(report.getString("template.number"));
            reportEntryDto.setTemplateName(report.getString("template.name"));
            reportEntryDto.setTemplateType(report.getString("template.templatetype"));
            reportEntryDto.setTemplateCategory(report.getLong("template.templatecatalog.id"));
            reportEntryDto.setEntityName(report.getString("entity.name"));
            reportEntryDto.setStatus(status);
            reportEntryDto.setStatusName(BgTaskStateEnum.getNameByNumber(status));
            reportEntryDto.setPeriodName(report.getString("period.name"));
            reportEntryDto.setVersionName(report.getString("version.name"));
            reportEntryDto.setDatatypeName(report.getString("datatype.name"));
            Date submitDate = report.getDate("submitdate");
            if (submitDate != null) {
                reportEntryDto.setSubmitDate(DateFormatUtils.format(submitDate, "yyyy-MM-dd HH:mm:ss"));
            }
            reportEntryDto.setSubmitUser(report.getString("submituser.name"));
            reportEntryDto.setSubmitEntity(report.getString("submitentity.name"));
            reportEntryDto.setApproveDesc(reportSubmitDescMap.get(reportId));

            Long approveBillId = report.getLong("approvebill");
            // Audit type, auditor and split-bill count are set only for reports that carry an
            // approval bill id accepted by IDUtils.
            if (IDUtils.isNotNull(approveBillId)) {
                reportEntryDto.setApproveBillId(approveBillId);
                reportEntryDto.setAuditType(billAuditTypeMap.get(approveBillId));
                reportEntryDto.setAuditor(billAuditorMap.get(approveBillId.toString()));
                //显示多页签
                List<ApproveBillInfo> subBills = mainSubBillMap.get(approveBillId);
                if (CollectionUtils.isNotEmpty(subBills)) {
                    Long template = report.getLong("template.id");
                    List<ApproveBillInfo> bills = new ArrayList<>(16);
                    for (ApproveBillInfo subBill : subBills) {
                        Set<Long> templates = subBill.getTemplates();
                        if (templates.contains(template)) {
                            bills.add(subBill);
                        }
                    }
                    if (!bills.isEmpty()) {
                        reportEntryDto.setSplitBills(String.valueOf(bills.size()));
                    }
                }
            }

            //驳回原因
            if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                String opinion = rejectOpinionMap.get(reportId);
                if (StringUtils.isNotEmpty(opinion)) {
                    reportEntryDto.setRejectOpinion(opinion);
                }
            }
            //修改标记
            String rejectStatus = rejectStatusMap.get(reportId);
            // A reject status of "1" sets a check mark, any other non-empty value sets an empty
            // string, and no status leaves the field null.
            if (StringUtils.isNotEmpty(rejectStatus)) {
                //已修改
                reportEntryDto.setRejectHasModify("1".equals(rejectStatus) ? "✔" : "");
            }

            //修改人、修改时间
            reportEntryDto.setModifier(report.getString("modifier.name"));
            Date modifyDate = report.getDate("modifydate");
            if (modifyDate != null) {
                reportEntryDto.setModifyDate(DateFormatUtils.format(modifyDate, "yyyy-MM-dd HH:mm:ss"));
            }
            //版本对比
            if (hasVerDiffReportIds.contains(reportId)) {
                reportEntryDto.setVersionConstrast(true);
            }

            reportEntryList.add(reportEntryDto);
        }

        return reportEntryList;
    }


    /**
     * All five dimension filters are equality checks combined with AND, and a non-null qFilter is
     * added as a further AND. Rows are ordered by template number, and at most 20000 are read
     * before the count cap applies. The selected field names must match the names that
     * filterReportAndBillIds and buildReportEntryList read.
     */
    public DynamicObjectCollection getReportProcessList(Long modelId,
            Long periodId, Long versionId,
            Long datatypeId, Long entityId, QFilter qFilter) {
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("entity", "=", entityId);
        reportFilter.and("period", "=", periodId);
        reportFilter.and("version", "=", versionId);
        reportFilter.and("datatype", "=", datatypeId);
        if (qFilter != null) {
            reportFilter.and(qFilter);
        }
        String selectFields = "id,entity.id,entity.name," +
                "template.id,template.number,template.name,template.templatetype,template.templatecatalog.id," +
                "status,period.name,version.name,datatype.name,submitdate," +
                "submituser.name,submitentity.name,approvebill,modifydate,modifier.name";
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", selectFields, 
                reportFilter.toArray(), "template.number", 20000);
        return reportList;
    }

    /**
     * 是否有模板权限
     */
    public boolean hasTemplatePerm(TemplateUserQueryResult templateUserQueryResult, Long entityId, Long templateId) {
        // A null result or all-template permission allows every report. A null template map denies
        // every report.
        if (templateUserQueryResult == null || templateUserQueryResult.isHasAllPerm()) {
            return true;
        }
        Map<Long, Set<Long>> templateEntityMap = templateUserQueryResult.getTemplateEntityMap();
        if(templateEntityMap == null){
            return false;
        }
        Set<Long> entityIds = templateEntityMap.get(templateId);
        boolean canAdd;
        // A template with no entity set is denied. A set holding only 0 means all entities, so {0}
        // allows any entity. {0, 5} allows only entities 0 and 5, because the size is not 1.
        if (CollectionUtils.isEmpty(entityIds)) {
            canAdd = false;
        } else if (entityIds.size() == 1 && entityIds.contains(0L)) {
            //全部实体
            canAdd = true;
        } else {
            canAdd = entityIds.contains(entityId);
        }
        return canAdd;
    }

    /**
     * 我的任务模板ID
     */
    public Set<Long> getMyTaskTemplateIds(Long modelId,Long periodId,Long versionId,Long datatypeId,Long entityId,Long entityViewId) {
        // Collects the template ids of task processes assigned to the current user for this model,
        // year, version, data type, org view and org. The condition on c.fbasedataid keeps only
        // process rows that have the user as an executor, even though the join is a left join.
        // Duplicate templates collapse in the set, and an empty result gives an empty set, not
        // null.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.ftemplateid from t_eb_task t");
        sqlBuilder.append(" join t_eb_tasklist a on t.ftasklistid = a.fid");
        sqlBuilder.append(" join t_eb_taskprocess b on t.fid = b.ftaskid");
        sqlBuilder.append(" left join t_eb_taskproces_executors c on b.fid = c.fid");
        sqlBuilder.append(" where a.fmodelid = ?", modelId);
        sqlBuilder.append(" and b.forgviewid = ?", entityViewId);
        sqlBuilder.append(" and b.forgid= ?", entityId);
        sqlBuilder.append(" and a.fyearid = ?", periodId);
        sqlBuilder.append(" and a.fversionid = ?", versionId);
        sqlBuilder.append(" and a.fdatetypeid = ?", datatypeId);
        sqlBuilder.append(" and c.fbasedataid = ?", UserUtils.getUserId());
        Set<Long> templateIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("getMyTaskProcessList", DBRoute.of("epm"), sqlBuilder)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long templateId = row.getLong("ftemplateid");
                    templateIds.add(templateId);
                }
            }
        }
        return templateIds;
    }

    public Integer getMaxReportCount() {
        // Reads the default value of the maxreportcount field on bgm_workbench_main, falling back
        // to 5000. The cast requires that value to be an Integer.
        Integer maxRecordCount = (Integer) CommonUtils.getMetaDataFieldDefaultValue(
                "bgm_workbench_main", "maxreportcount", () -> 5000);
        // Caps the limit at 10000, so a configured 20000 becomes 10000.
        maxRecordCount = Math.min(maxRecordCount, 10000);
        return maxRecordCount;
    }
}
