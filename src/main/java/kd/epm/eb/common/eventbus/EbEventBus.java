/*
 * Wraps one static Guava EventBus named "eb". The static block registers the base-data change
 * listener when the class first loads, before any post can run.
 */
package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.EventBus;

import kd.epm.eb.business.bizrule.BaseDataChangeEventListener;

/**
 * 应用事件总线：事件投递给所有注册的 @Subscribe 方法
 */
public class EbEventBus {

    private static final EventBus BUS = new EventBus("eb");

    static {
        BUS.register(BaseDataChangeEventListener.getInstance());
    }

    public static void post(Object event) {
        // A plain EventBus dispatches on the posting thread, so post returns only after the
        // subscribers have handled the event.
        BUS.post(event);
    }

    public static void register(Object listener) {
        BUS.register(listener);
    }
}
