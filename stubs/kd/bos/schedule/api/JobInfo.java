// Stand-in for the host platform's scheduler job: what to run, with which params, and how.
package kd.bos.schedule.api;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class JobInfo {

    private String id;
    private LocaleString name;
    private String caption;
    private String taskClassname;
    private boolean canStop;
    private boolean failNotify;
    private int timeout;
    private JobType jobType;
    private Long runByUserId;
    private Lang runByLang;
    private Map<String, Object> params;

    public void setId(String id) {
        this.id = id;
    }

    public void setlName(LocaleString name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public boolean isCanStop() {
        return canStop;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(Long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
