/*
 * Obtains the next code number for an entity from the platform code rule service, looked up by
 * name on each call.
 */
package kd.epm.eb.business.utils;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/**
 * EPM编码规则服务类
 */
public class CodeRuleUtil {

    public static String getCodeRuleNumber(String entity, final DynamicObject dy) {
        return ((ICodeRuleService)ServiceFactory.getService("ICodeRuleService")).getNumber(entity, dy, null);
    }
}
