/*
 * Data-type dimension tree node that adds nothing to the base tree node; both constructors defer
 * to it.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class DataTypeMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;

    public DataTypeMemTree() {
        super();
    }

    public DataTypeMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }
}
