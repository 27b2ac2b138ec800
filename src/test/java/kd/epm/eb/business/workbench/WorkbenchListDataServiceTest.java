/*
 * Seeds a workbench scenario, checks the report list built for the current user, then checks the
 * template-permission and report-cap helpers. Three report processes share model, entity, period,
 * version and data type. The user has a task on the first template, a permission on the second and
 * nothing on the third. Approval bills, a workflow task, reject opinions and a version-contrast
 * row add the details each entry is expected to show. The list is read twice under a temporarily
 * switched current user, once for all reports and once for task reports only. The previous user id
 * is restored in a finally block.
 */
package kd.epm.eb.business.workbench;

import static kd.epm.eb.Rows.save;
import static kd.epm.eb.Rows.saveWithRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import org.junit.jupiter.api.Test;

class WorkbenchListDataServiceTest {

    @Test
    void reportListKeepsMyTaskAndPermittedTemplatesWithTheirApprovalInfo() {
        long me = save("bos_user", "name", "Alice").getLong("id");
        long bob = save("bos_user", "name", "Bob").getLong("id");
        // Model, period, version, data type and view are bare ids; no rows are saved for them.
        long model = 7001L;
        long entity = save("epm_entitymembertree", "number", "E1", "name", "Org").getLong("id");
        long period = 11L;
        long version = 12L;
        long datatype = 13L;
        long viewId = 14L;
        long mine = save("eb_templateentity", "number", "T01", "name", "Sales").getLong("id");
        long permitted = save("eb_templateentity", "number", "T02", "name", "Costs").getLong("id");
        long hidden = save("eb_templateentity", "number", "T03", "name", "Other").getLong("id");
        long[] reports = new long[3];
        long[] templates = {mine, permitted, hidden};
        for (int i = 0; i < 3; i++) {
            // Only the first report is INCOMPLETE; the others have status 1, and bob is the
            // modifier of all three.
            reports[i] = save("eb_reportprocess", "model", model, "entity", entity, "period", period, "version", version,
                    "datatype", datatype, "template", templates[i], "status", i == 0 ? BgTaskStateEnum.INCOMPLETE.getNumber() : "1",
                    "submitdate", new Date(), "modifier", bob).getLong("id");
        }
        DynamicObject taskList = save("eb_tasklist", "model", model, "year", period, "version", version, "datatype", datatype);
        DynamicObject task = save("eb_task", "tasklist", taskList);
        // The task binds the first template to the view and the entity with me as executor, which
        // is what the task-only query keeps.
        save("eb_taskprocess", "task", task, "template", mine, "orgview", viewId, "org", entity, "executors", new long[]{me});
        // Entity 0 grants T02 for any entity, as the permission test below shows. T03 gets neither
        // a task nor a permission and is left out.
        save("eb_templateperm", "model", model, "templatetype", "1", "user", me, "template", permitted, "entity", 0L);
        DynamicObject src = save("eb_approvebill", "billno", "S001");
        // B001 has audit type 2, source bill S001 and a description on the second report's row.
        // The expected audit text lists B001 and then S001.
        DynamicObject bill = saveWithRow("eb_approvebill", "entryentity", new Object[]{"reportprocess", reports[1], "description", "please check"},
                "billno", "B001", "audittype", "2", "srcbill", src);
        // B001-1 names B001 as its main bill, and the second report expects a split-bill count of
        // 1.
        saveWithRow("eb_approvebill", "entryentity", new Object[]{"reportprocess", reports[1]}, "billno", "B001-1", "mainbill", bill);
        // The workflow task keyed by the bill id makes bob the auditor.
        save("wf_task", "businesskey", String.valueOf(bill.getPkValue()), "assignee", bob);
        for (long report : reports) {
            // Links every report to the bill by saving against the report ids already assigned,
            // after the bill rows that reference them exist.
            save("eb_reportprocess", "id", report, "approvebill", bill);
        }
        // Two opinions on the first report; the one expected is fix it, which has status 1 and the
        // later time.
        save("eb_approverejectopinion", "process", reports[0], "approvebill", bill, "rejectstatus", "0", "opinion", "old",
                "rejecttime", new Date(1000L), "discard", false, "iscurinstance", true);
        save("eb_approverejectopinion", "process", reports[0], "approvebill", bill, "rejectstatus", "1", "opinion", "fix it",
                "rejecttime", new Date(), "discard", false, "iscurinstance", true);
        // Two differences in a contrast row set the version-contrast flag of the second report.
        save("bgm_versioncontrast", "report", reports[1], "diffcount", 2);

        WorkbenchListDataService service = WorkbenchListDataService.getInstance();
        List<ReportEntryDto> list;
        List<ReportEntryDto> onlyTask;
        long userBefore = RequestContext.get().getCurrUserId();
        // The list depends on the current user in the request context, so me is set only around
        // the two calls.
        RequestContext.get().setCurrUserId(me);
        try {
            list = service.getWorkbenchReportList(model, period, version, datatype, entity, viewId, false, null);
            onlyTask = service.getWorkbenchReportList(model, period, version, datatype, entity, viewId, true, null);
        } finally {
            RequestContext.get().setCurrUserId(userBefore);
        }

        assertEquals("T01,T02", list.stream().map(ReportEntryDto::getTemplateNumber).collect(Collectors.joining(",")));
        ReportEntryDto rejected = list.get(0);
        assertEquals("fix it", rejected.getRejectOpinion());
        // The first report expects its newest reject opinion, the modified mark and its incomplete
        // status name.
        assertEquals("✔", rejected.getRejectHasModify());
        assertEquals("未完成", rejected.getStatusName());
        ReportEntryDto submitted = list.get(1);
        assertEquals("工作流审核-审核单据：B001;S001", submitted.getAuditType());
        assertEquals("Bob", submitted.getAuditor());
        assertEquals("please check", submitted.getApproveDesc());
        assertEquals("1", submitted.getSplitBills());
        assertEquals("Bob", submitted.getModifier());
        assertTrue(submitted.isVersionConstrast());
        // Reject opinions exist only for the first report, so the second has none.
        assertNull(submitted.getRejectOpinion());
        // With the task flag on, only the template of the task remains.
        assertEquals(List.of("T01"), onlyTask.stream().map(ReportEntryDto::getTemplateNumber).collect(Collectors.toList()));
    }

    @Test
    void templatePermissionAndReportCap() {
        WorkbenchListDataService service = WorkbenchListDataService.getInstance();
        TemplateUserQueryResult perms = new TemplateUserQueryResult();
        // Template 1 is allowed for entity 0, and template 2 only for entity 5; template 3 has no
        // entry.
        perms.getTemplateEntityMap().putAll(Map.of(1L, Set.of(0L), 2L, Set.of(5L)));
        // Null permissions allow everything. Entity 0 allows any entity, such as 9 for template 1.
        // Otherwise the entity must be listed, and a template with no entry is refused.
        assertTrue(service.hasTemplatePerm(null, 5L, 3L));
        assertTrue(service.hasTemplatePerm(perms, 9L, 1L));
        assertTrue(service.hasTemplatePerm(perms, 5L, 2L));
        assertFalse(service.hasTemplatePerm(perms, 6L, 2L));
        assertFalse(service.hasTemplatePerm(perms, 5L, 3L));

        // The default of the maxreportcount property gives 5000; raised to 15000 it is capped at
        // 10000.
        assertEquals(5000, service.getMaxReportCount());
        DynamicProperty maxCount = EntityMetadataCache.getDataEntityType("bgm_workbench_main").getProperty("maxreportcount");
        maxCount.setDefaultValue(15000);
        try {
            assertEquals(10000, service.getMaxReportCount());
        } finally {
            // The metadata default is shared, so it is reset to 5000 for the tests that follow.
            maxCount.setDefaultValue(5000);
        }
    }
}
