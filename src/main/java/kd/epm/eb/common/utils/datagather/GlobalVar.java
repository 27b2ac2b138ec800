package kd.epm.eb.common.utils.datagather;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Settings shared by the data-gather services.
 */
public class GlobalVar {

    /** How many org ids go into one general-ledger balance query. */
    public static final AtomicInteger splitSize = new AtomicInteger(1000);
}
