/*
 * Immutable holder for one property value: id, name, number and dseq are fixed in the constructor
 * and only read back through getters, since no setters exist. Nothing checks the arguments, so id,
 * name and number may be null.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;

/**
 * A value of a dimension's custom property.
 */
public class PropertyMemObj implements Serializable {

    private final Long id;
    private final String name;
    private final String number;
    private final int dseq;

    public PropertyMemObj(Long id, String name, String number, int dseq) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dseq = dseq;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getDseq() {
        return dseq;
    }
}
