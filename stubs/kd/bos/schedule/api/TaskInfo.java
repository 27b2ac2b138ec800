// Stand-in for the host platform's scheduler task record: one run of a job, its progress, the
// custom data the task sent back (as JSON) and whether it failed.
package kd.bos.schedule.api;

public class TaskInfo {

    private int progress;
    private String data;
    private boolean failure;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }
}
