/*
 * Carries the outcome of a data-clean run: a success flag and, on failure, the error message, as
 * filled by IntegrationDataClear.execute.
 */
package kd.epm.eb.business.dataclean;

/**
 * 描述：数据清理结果类
 */
public class DataCleanResult {
    /**
     * False by default, so a result that was never set reads as a failure.
     */
    private boolean suss;
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuss() {
        return suss;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSuss(boolean suss) {
        this.suss = suss;
    }
}
