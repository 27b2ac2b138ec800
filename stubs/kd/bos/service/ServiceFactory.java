// Stand-in for the host platform's service lookup. Its code rule numbers each entity's objects in
// sequence, after the highest number already stored.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ICodeRuleService", (ICodeRuleService) (entity, object, orgId) -> {
            long max = 0L;
            for (DynamicObject row : QueryServiceHelper.query(entity, "number", null)) {
                String number = row.getString("number");
                if (number != null && number.matches(".*\\d+")) {
                    max = Math.max(max, Long.parseLong(number.replaceAll("^.*?(\\d+)$", "$1")));
                }
            }
            return String.format("%s-%06d", entity.toUpperCase(), max + 1);
        });
    }

    public static Object getService(String name) {
        return SERVICES.get(name);
    }
}
