// Stand-in for the host platform's save service: writes data objects and their entries to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return DataStore.get().save(objects);
    }

    public static void update(DynamicObject[] objects) {
        DataStore.get().save(objects);
    }
}
