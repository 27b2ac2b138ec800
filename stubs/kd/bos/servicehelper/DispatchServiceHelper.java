// Stand-in for the host platform's service dispatch: invokeBizService finds the service named in
// the resource bizservice.properties ("<cloud>.<app>.<service>=<class>"), takes its getInstance()
// or a new instance, and calls the named method with the arguments. runJob is the scheduler: it runs
// the job's task class in-process with the job's params and gives back the run's task record.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;
import kd.bos.context.RequestContext;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/bizservice.properties")) {
            if (in != null) {
                services.load(in);
            }
            String className = services.getProperty(cloudId + "." + appId + "." + serviceName);
            if (className == null) {
                throw new IllegalArgumentException("no service " + cloudId + "." + appId + "." + serviceName);
            }
            Class<?> clazz = Class.forName(className);
            Object service;
            try {
                service = clazz.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                service = clazz.getDeclaredConstructor().newInstance();
            }
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the job now; an exception out of the task marks the run failed. */
    public static TaskInfo runJob(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskInfo(taskInfo);
            task.execute(RequestContext.get(), new HashMap<>(jobInfo.getParams()));
        } catch (RuntimeException | ReflectiveOperationException e) {
            LogFactory.getLog(DispatchServiceHelper.class).error("job " + jobInfo.getCaption() + " failed", e);
            taskInfo.setFailure(true);
        }
        return taskInfo;
    }
}
