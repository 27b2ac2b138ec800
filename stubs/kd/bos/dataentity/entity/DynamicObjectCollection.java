// Stand-in for the host platform's collection of entry rows (or of query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /**
     * The parent is ignored; the host's collection keeps it as its rows' parent.
     */
    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
