// Stand-in for the host platform's delete service: removes rows and their entries from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : DataStore.get().load(entity, filters)) {
            ids.add(object.getPkValue());
        }
        return DataStore.get().delete(entity, ids);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.get().delete(type.getName(), Arrays.asList(pks));
    }
}
