/*
 * Exercises the task-dispatch helper end to end against the test store. setUp saves a task package
 * (eb_tasklist) and one sub-task (eb_task) before each test. A test then builds a dispatch context
 * from the sub-task and runs it through the scheduler with runAndCallBack. It checks the outcome
 * by reading back rows filtered by task. The close-callback path is shared through callBack: the
 * refresh runnable appends "refresh" to ran, and any error text ends up in view's notifications.
 * Tests assert on both to tell a completed job from one that was turned away.
 */
package kd.epm.eb.business.dispatchtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.Rows;
import kd.epm.eb.common.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDecomposeDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskDecomposeDispatchContext;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DispatchJobsTest {

    /**
     * Model id written into every saved row and expected back from each built context.
     */
    static final long MODEL = 1L;
    Long packageId;
    Long taskId;
    /**
     * Appended to by the refresh runnable handed to asynTaskCallBack; tests expect ["refresh"]
     * after a completed job and an empty list when the callback must not refresh.
     */
    final List<String> ran = new ArrayList<>();
    /**
     * Form view passed to the callback; getNotifications returns the error messages the helper
     * shows there.
     */
    final FormView view = new FormView();
    /**
     * Saves one row of the entity from alternating field/value pairs and returns the generated id.
     */
    static Long save(String entity, Object... values) {
        return Rows.save(entity, values).getLong("id");
    }

    /**
     * Collects every row of the entity whose task field equals taskId, joins each row's values
     * with commas and sorts the result, so assertions do not depend on query order; with fields
     * "org,status", org 20 in status "0" reads "20,0".
     */
    static List<String> rows(String entity, String fields, Long taskId) {
        List<String> rows = new ArrayList<>();
        QueryServiceHelper.query(entity, fields, new QFilter("task", "=", taskId).toArray())
                .forEach(row -> rows.add(String.join(",", row.getValues().values().stream().map(String::valueOf).toList())));
        return rows.stream().sorted().toList();
    }

    /** Launches the job the way a form plug-in does, lets the scheduler run it, and hands the result to the close callback. */
    TaskInfo runAndCallBack(AbstractDispatchContext context) {
        // Builds the job as a form plug-in would, with close callback "plugin"/"job", runs it, and
        // hands the returned TaskInfo to the callback so the test can check both the task state
        // and the stored rows.
        TaskInfo taskInfo = DispatchServiceHelper.runJob(DispatchTaskHelper.getJobFormInfo("job", context, new CloseCallBack("plugin", "job")).getJobInfo());
        callBack(taskInfo);
        return taskInfo;
    }

    void callBack(TaskInfo taskInfo) {
        // Serialises the TaskInfo to JSON under the "taskinfo" key of a closed event whose action
        // id "job" matches the callback id used in runAndCallBack.
        DispatchTaskHelper.asynTaskCallBack(new ClosedCallBackEvent(view, "job", Map.of("taskinfo", SerializationUtils.toJsonString(taskInfo))),
                () -> ran.add("refresh"), view);
    }

    @BeforeEach
    void setUp() {
        // The package carries biz model 3, org view 4, year 5, version 6 and data type 7; the
        // first test expects exactly these in the context.
        packageId = save("eb_tasklist", "model", MODEL, "bizmodel", 3L, "orgview", 4L, "year", 5L, "version", 6L, "datatype", 7L);
        // The sub-task belongs to the package and has templates 30 and 31; an org given the whole
        // sub-task is expected to receive both.
        taskId = save("eb_task", "model", MODEL, "tasklist", packageId, "templates", new long[]{30L, 31L});
    }

    @Test
    void launchFillsTheContextFromTheSubTaskAndPacksItIntoARealtimeJob() {
        // The context is filled from the sub-task and its package, so its ids equal the values
        // saved in setUp.
        TaskCancelDispatchContext context = DispatchTaskHelper.getTaskDispatchContext(taskId, TaskCancelDispatchContext.class);
        assertEquals(List.of(MODEL, packageId, 3L, 4L, 5L, 6L, 7L), List.of(context.getModelId(), context.getTaskPackageId(),
                context.getBizModelId(), context.getOrgViewId(), context.getYearId(), context.getVersionId(), context.getDataTypeId()));
        // A null close callback is enough here because the job is only inspected, never run.
        JobInfo job = DispatchTaskHelper.getJobFormInfo("取消下达", context, null).getJobInfo();
        assertEquals("kd.epm.eb.business.dispatchtask.task.TaskCancelDispatchTask", job.getTaskClassname());
        assertTrue(job.isCanStop() && job.isFailNotify() && job.getJobType() == JobType.REALTIME);
        // 600000 ms is ten minutes; the job runs as the current user.
        assertEquals(List.of(600000L, RequestContext.get().getCurrUserId()), List.of((long) job.getTimeout(), job.getRunByUserId()));
        // The context travels in the job parameters gzip-compressed and Base64-encoded under
        // ParamContext; unpacking yields a context with the same package id.
        Object packed = NewGzipUtils.unCompressFormBase64((String) job.getParams().get(DispatchTaskHelper.ParamContext));
        assertEquals(packageId, ((TaskCancelDispatchContext) packed).getTaskPackageId());
    }

    /**
     * Seeds orgs 20 and 21 as dispatched: a record in status "1", dispatch data, a root decompose
     * row, a task process and a report process each. The context is then limited to this sub-task
     * and org 20, so org 21's rows serve as the control that must survive.
     */
    TaskCancelDispatchContext cancelDispatchOfOrg20() {
        for (long org : new long[]{20L, 21L}) {
            save("eb_taskdispatch_record", "tasklist", packageId, "task", taskId, "org", org, "status", "1");
            save("eb_taskdispatch_data", "task", taskId, "org", org);
            save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", org, "status", "0", "parentdecompose", 0L);
            save("eb_taskprocess", "model", MODEL, "task", taskId, "org", org, "template", 30L);
            // Report processes key the org by the "entity" field rather than "org".
            save("eb_reportprocess", "model", MODEL, "task", taskId, "entity", org, "template", 30L);
        }
        TaskCancelDispatchContext context = DispatchTaskHelper.getTaskDispatchContext(taskId, TaskCancelDispatchContext.class);
        context.setExecuteSubTaskIds(Set.of(taskId));
        context.setOrgIds(Set.of(20L));
        return context;
    }

    @Test
    void cancelDispatchRemovesTheOrgsRowsAndSetsItsRecordBackToSave() {
        // Flow node on the package's year, version and data type; the cancel is expected to stamp
        // its modifydate.
        Long node = save("eb_taskflow_node", "task", taskId, "model", MODEL, "year", 5L, "version", 6L, "datatype", 7L);
        TaskInfo taskInfo = runAndCallBack(cancelDispatchOfOrg20());
        assertEquals(100, taskInfo.getProgress());
        assertEquals(List.of("refresh"), ran);
        // Org 20's record drops back to status "0" while org 21 keeps "1".
        assertEquals(List.of("20,0", "21,1"), rows("eb_taskdispatch_record", "org,status", taskId));
        // Each per-org table keeps only org 21's row.
        for (String entity : new String[]{"eb_taskdispatch_data", "eb_taskdecompose_entity", "eb_taskprocess"}) {
            assertEquals(List.of("21"), rows(entity, "org", taskId), entity);
        }
        assertEquals(List.of("21"), rows("eb_reportprocess", "entity", taskId));
        assertTrue(BusinessDataServiceHelper.loadSingle(node, "eb_taskflow_node").getDate("modifydate") != null);
    }

    @Test
    void aBusyPackageSendsBackTheErrorAndChangesNothing() throws InterruptedException {
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // Holds the package's distributed lock, key "bgmd/task/dispatch/" plus the package id,
        // until done is counted down, so the job finds another dispatch in progress on the same
        // package.
        Thread other = new Thread(() -> {
            DLock lock = DLock.createReentrant("bgmd/task/dispatch/" + packageId);
            lock.tryLock(0L);
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        });
        other.start();
        // Launching only once the lock is held keeps the job from taking it first.
        locked.await();
        TaskCancelDispatchContext context = cancelDispatchOfOrg20();
        TaskInfo taskInfo = runAndCallBack(context);
        // Released only after the job has returned, so the lock was held for the whole run.
        done.countDown();
        // A busy package does not fail the task: progress stays 0 and the callback shows the error
        // instead of refreshing.
        assertTrue(!taskInfo.isFailure() && taskInfo.getProgress() == 0);
        assertEquals(List.of("error: 当前任务包存在任务正在下达，请稍后重试。"), view.getNotifications());
        assertEquals(List.of(), ran);
        // Both records keep status "1": nothing was written.
        assertEquals(List.of("20,1", "21,1"), rows("eb_taskdispatch_record", "org,status", taskId));
    }

    /** Org 20 got the sub-task and decomposed it to itself and to org 21, which decomposed it on to org 22. */
    Long[] decomposedTree() {
        // Root row: org 20's receipt of the sub-task, status "0", no parent, executor 5.
        Long root = save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", 20L, "status", "0", "parentdecompose", 0L,
                "executors", new long[]{5L});
        // Org 20's decomposition to itself, status "1" under the root, executor 8.
        Long self = save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", 20L, "status", "1", "parentdecompose", root,
                "executors", new long[]{8L});
        Long to21 = save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", 21L, "status", "1", "parentdecompose", root,
                "templates", new long[]{30L});
        // Org 22 hangs below org 21's row, one level deeper than the rows the cancel names.
        save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", 22L, "status", "1", "parentdecompose", to21, "templates", new long[]{30L});
        // Org 20's processes carry executor 8, which came from the decomposition to itself; orgs
        // 21 and 22 carry 9. Each process also gets a matching report process.
        for (long[] orgTemplate : new long[][]{{20L, 30L}, {20L, 31L}, {21L, 30L}, {22L, 30L}}) {
            save("eb_taskprocess", "model", MODEL, "task", taskId, "org", orgTemplate[0], "template", orgTemplate[1], "executors",
                    new long[]{orgTemplate[0] == 20L ? 8L : 9L});
            save("eb_reportprocess", "model", MODEL, "task", taskId, "entity", orgTemplate[0], "template", orgTemplate[1]);
        }
        return new Long[]{root, self, to21};
    }

    @Test
    void cancelDecomposeRemovesWhatTheDecompositionGaveAndRestoresTheDispatchedOrgsUsers() {
        Long[] tree = decomposedTree();
        TaskCancelDecomposeDispatchContext context = DispatchTaskHelper.getTaskDispatchContext(taskId, TaskCancelDecomposeDispatchContext.class);
        context.setTaskId(taskId);
        context.setToOrgId(20L);
        // Only the root's two direct children are cancelled; the assertions expect org 22's row
        // beneath to21 to go as well.
        context.setNeedCancelIds(Set.of(tree[1], tree[2]));
        runAndCallBack(context);
        assertEquals(List.of("refresh"), ran);
        // Root and the two cancelled rows remain, the cancelled ones back in status "0"; org 22's
        // row is gone.
        assertEquals(List.of("20,0", "20,0", "21,0"), rows("eb_taskdecompose_entity", "org,status", taskId));
        // Org 20's processes regain the root's executor 5 in place of 8, and the processes of orgs
        // 21 and 22 are removed.
        assertEquals(List.of("20,30,5", "20,31,5"), rows("eb_taskprocess", "org,template,executors.fbasedataid", taskId));
        assertEquals(List.of("20,30", "20,31"), rows("eb_reportprocess", "entity,template", taskId));
    }

    /** Org 20 got the sub-task and means to decompose it to itself, to org 21 (template 30) and to org 22 (all templates). */
    TaskDecomposeDispatchContext decomposeOf20(long... orgs) {
        // Root row for org 20 with executor 5; org 20 already holds processes and reports for both
        // templates.
        Long root = save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", 20L, "status", "0", "parentdecompose", 0L,
                "executors", new long[]{5L});
        for (long[] orgTemplate : new long[][]{{20L, 30L}, {20L, 31L}}) {
            save("eb_taskprocess", "model", MODEL, "task", taskId, "org", orgTemplate[0], "template", orgTemplate[1], "executors", new long[]{5L});
            save("eb_reportprocess", "model", MODEL, "task", taskId, "entity", orgTemplate[0], "template", orgTemplate[1]);
        }
        TaskDecomposeDispatchContext context = DispatchTaskHelper.getTaskDispatchContext(taskId, TaskDecomposeDispatchContext.class);
        context.setTaskId(taskId);
        context.setToOrgId(20L);
        for (long org : orgs) {
            // Each target row starts in status "0" under the root with executor org − 12 (20→8,
            // 21→9, 22→10). Org 21 gets template 30; an empty template array is expected, by the
            // later assertions, to stand for all templates.
            context.getNeedDecomposeIds().add(save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", org, "status", "0",
                    "parentdecompose", root, "executors", new long[]{org - 12L}, "templates", org == 21L ? new long[]{30L} : new long[0]));
        }
        return context;
    }

    @Test
    void decomposeMarksTheRecordsAndGivesEachOrgItsProcessesAndReports() {
        runAndCallBack(decomposeOf20(20L, 21L, 22L));
        assertEquals(List.of("refresh"), ran);
        // The target rows move to status "1" and the root stays at "0".
        assertEquals(List.of("20,0", "20,1", "21,1", "22,1"), rows("eb_taskdecompose_entity", "org,status", taskId));
        // Org 20's processes switch to executor 8; org 21 gets template 30 only; org 22 gets both
        // templates with executor 10.
        assertEquals(List.of("20,30,8", "20,31,8", "21,30,9", "22,30,10", "22,31,10"),
                rows("eb_taskprocess", "org,template,executors.fbasedataid", taskId));
        assertEquals(List.of("20,30", "20,31", "21,30", "22,30", "22,31"), rows("eb_reportprocess", "entity,template", taskId));
    }

    @Test
    void anOrgAlreadyGivenTheWholeSubTaskStopsTheDecompositionBeforeAnyWrite() {
        // Org 21 already holds the whole sub-task directly (no parent, status "1"), so decomposing
        // to 21 again would give two rows for the same org.
        save("eb_taskdecompose_entity", "model", MODEL, "task", taskId, "org", 21L, "status", "1", "parentdecompose", 0L);
        runAndCallBack(decomposeOf20(21L));
        assertEquals(List.of("error: 同一个子任务下存在多个相同的组织，请联系管理员。"), view.getNotifications());
        // Nothing is written: the new row for 21 stays in status "0" and org 20 keeps just its own
        // two processes.
        assertEquals(List.of("20,0", "21,0", "21,1"), rows("eb_taskdecompose_entity", "org,status", taskId));
        assertEquals(List.of("20", "20"), rows("eb_taskprocess", "org", taskId));
    }

    @Test
    void asyExecuteRunsTheRunnable() throws InterruptedException {
        // asyExecute is expected to run the runnable elsewhere; the wait is capped at five seconds
        // so a runnable that never runs fails the test instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        DispatchTaskHelper.asyExecute(done::countDown);
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    void aFailedJobWithoutDataNeitherNotifiesNorRunsTheCallback() {
        // A failed TaskInfo with no data set must neither notify nor refresh.
        TaskInfo failed = new TaskInfo();
        failed.setFailure(true);
        callBack(failed);
        assertEquals(List.of(), view.getNotifications());
        assertEquals(List.of(), ran);
    }
}
