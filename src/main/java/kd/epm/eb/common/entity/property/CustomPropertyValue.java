/*
 * Immutable record of one property value: all four fields are final, set only in the constructor
 * and read only through getters.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * One value of a custom property (eb_custompropertyvalue).
 */
public class CustomPropertyValue implements Serializable {

    private final Long id;
    private final String number;
    private final String name;
    private final int dseq;

    /**
     * None of the arguments is checked, so id, number and name may be null.
     */
    public CustomPropertyValue(Long id, String number, String name, int dseq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dseq = dseq;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getDseq() {
        return dseq;
    }
}
