// Stand-in for the budget-control engine's mapping query: the balances of each bill's controlled lines.
package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.ControlEngine.Line;

public class QueryMappingsImpl {

    private final IBatchControlParameter parameter;

    public QueryMappingsImpl(IBatchControlParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * Bill id → the balances of the bill's lines in the model asked for (any model when none) and, when one is
     * given, its business model; bills that do not exist are left out.
     */
    public Map<String, List<IBudgetBalance>> queryMappings() {
        Map<String, List<IBudgetBalance>> mappings = new LinkedHashMap<>();
        String entity = parameter.getCalcParameter().getEntityNumber();
        for (String bizId : parameter.getBizIds()) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(bizId, entity);
            if (bill == null) {
                continue;
            }
            List<IBudgetBalance> balances = new ArrayList<>();
            for (Line line : ControlEngine.lines(bill)) {
                if ((IDUtils.isNull(parameter.getBizModelId()) || parameter.getBizModelId().equals(line.mapping.getLong("model")))
                        && (IDUtils.isNull(parameter.getBussModelId()) || parameter.getBussModelId().equals(line.mapping.getLong("bizmodel")))) {
                    ControlEngine.fill(line.param, Collections.emptySet(), parameter.isDefaultZero());
                    balances.add(line.param);
                }
            }
            mappings.put(bizId, balances);
        }
        return mappings;
    }
}
