package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 预算控制的异常
 */
public class ControlException {

    /**
     * 业务单据对象为空
     */
    public static void errorDynamicObject() {
        throw new KDBizException(ResManager.loadKDString("业务单据对象为空，无法进行预算控制。", "ControlException_0", "epm-eb-common", new Object[0]));
    }
}
