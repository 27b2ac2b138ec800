// Stand-in for the planning platform's OLAP trace service: names the operation behind the next writes in the log.
package kd.epm.epbs.business.log.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OlapTraceServiceHelper {

    private static final Log log = LogFactory.getLog(OlapTraceServiceHelper.class);

    public static void setTraceOpInfo(String opInfo) {
        log.info("olap trace op " + opInfo);
    }
}
