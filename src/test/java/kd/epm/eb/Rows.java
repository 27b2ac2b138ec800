package kd.epm.eb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves one row of an entity from {field, value} pairs, as a form would; a long[] value fills a multi-select field. */
public class Rows {

    public static DynamicObject save(String entity, Object... values) {
        return saveWithRow(entity, null, null, values);
    }

    /** Also adds one row to the entry, from its own {field, value} pairs. */
    public static DynamicObject saveWithRow(String entity, String entry, Object[] row, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        set(object, values);
        if (entry != null) {
            set(object.getDynamicObjectCollection(entry).addNew(), row);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static void set(DynamicObject object, Object[] values) {
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] instanceof long[] ids) {
                for (long id : ids) {
                    object.getDynamicObjectCollection((String) values[i]).addNew().set("fbasedataid", id);
                }
            } else {
                object.set((String) values[i], values[i + 1]);
            }
        }
    }
}
