// Stand-in for the budget-control engine's field lookup: the bill fields that its control mapping reads.
package kd.epm.eb.control.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class QueryFieldByBill {

    /**
     * The mapped member fields, the date field and the amount field of the bill's control mapping; empty when
     * the bill has none.
     */
    public static Set<String> queryFieldByDefault(String entityNumber, boolean isDefault, boolean isAll) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject mapping : BusinessDataServiceHelper.load("eb_bgcontrolmapping", "id",
                new QFilter[] {new QFilter("billentity", "=", entityNumber)})) {
            for (DynamicObject dim : mapping.getDynamicObjectCollection("dimentry")) {
                if (StringUtils.isNotEmpty(dim.getString("field"))) {
                    fields.add(dim.getString("field"));
                }
            }
            for (String field : new String[] {mapping.getString("datefield"), mapping.getString("amountfield")}) {
                if (StringUtils.isNotEmpty(field)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
