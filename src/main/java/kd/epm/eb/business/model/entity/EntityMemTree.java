/*
 * Entity dimension tree node that carries a currency id, which is 0 until set; both constructors
 * defer to the base tree node.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityMemTree extends AbstractDimensionMemTree {

    private static final long serialVersionUID = 1L;
    private Long currency = 0L;

    public EntityMemTree() {
        super();
    }

    public EntityMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

}
