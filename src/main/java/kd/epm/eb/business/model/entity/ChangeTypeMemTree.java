/*
 * Change-type dimension tree node that adds one string field, changeway, to the base tree node;
 * both constructors defer to the base class.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeTypeMemTree extends AbstractDimensionMemTree {
    private static final long serialVersionUID = 1L;

    private String changeway;

    public ChangeTypeMemTree() {
        super();
    }

    public ChangeTypeMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public String getChangeway() {
        return this.changeway;
    }

    public void setChangeway(String changeway) {
        this.changeway = changeway;
    }

}
