// Stand-in for the host platform's saved grid page rows: one row per user and profile key, kept
// in the store (entity bos_entrygridrowconfig).
package kd.bos.form.control;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntryGridRowConfig {

    public static int readUserPageRows(String profileKey) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_entrygridrowconfig", "pagerows",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("profilekey", "=", profileKey).toArray());
        return row == null ? 0 : row.getInt("pagerows");
    }
}
