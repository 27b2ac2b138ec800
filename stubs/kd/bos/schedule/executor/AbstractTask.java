// Stand-in for the host platform's scheduler task plug-in: the scheduler hands it the run's task
// record, and progress and custom data are fed back into that record.
package kd.bos.schedule.executor;

import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    protected void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(SerializationUtils.toJsonString(data));
    }
}
