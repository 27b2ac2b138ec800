/*
 * Internal-company dimension tree node with no members of its own; both constructors defer to the
 * base tree node.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class InternalCompanyMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;

    public InternalCompanyMemTree() {
        super();
    }

    public InternalCompanyMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }
}
