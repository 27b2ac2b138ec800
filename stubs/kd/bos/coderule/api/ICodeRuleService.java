// Stand-in for the host platform's code-rule service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entity, DynamicObject object, String orgId);
}
