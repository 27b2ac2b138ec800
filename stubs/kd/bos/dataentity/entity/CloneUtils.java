// Stand-in for the host platform's data-object cloner: copies a data object with its entry rows;
// referenced objects are shared, and primary keys are cleared when asked.
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /** Every property of the stand-in's objects is stored, so onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copies.add((DynamicObject) clone(row));
                }
                value = copies;
            }
            copy.getValues().put(entry.getKey(), value);
        }
        if (clearPrimaryKeyValue) {
            copy.getValues().put("id", 0L);
        }
        return copy;
    }
}
