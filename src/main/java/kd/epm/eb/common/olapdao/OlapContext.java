/*
 * Keeps one save context per thread; it is set before a save and taken when the save reads it.
 */
package kd.epm.eb.common.olapdao;

/**
 * 当前线程的 olap 上下文：由下一次保存取走
 */
public class OlapContext {

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    /**
     * 取出并清除当前线程的保存上下文
     */
    public static SaveDataContext takeSaveDataContext() {
        SaveDataContext context = SAVE_DATA_CONTEXT.get();
        // Removing after reading means one context serves one take only, and it does not linger on
        // a pooled thread. A second take returns null.
        SAVE_DATA_CONTEXT.remove();
        return context;
    }
}
