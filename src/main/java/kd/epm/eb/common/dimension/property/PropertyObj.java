/*
 * Holds one custom property and its value entries. Id, name and number are fixed at construction,
 * while type, dseq and the entry list are set afterwards through setters. A freshly built object
 * therefore has a null type, dseq 0 and a null entry list until a caller fills them.
 */
package kd.epm.eb.common.dimension.property;

import java.io.Serializable;
import java.util.List;

/**
 * A dimension's custom property, with the values that apply (for a member: the one it has).
 */
public class PropertyObj implements Serializable {

    private final Long id;
    private final String name;
    private final String number;
    private String type;
    private int dseq;
    private List<PropertyMemObj> propertyValueEntries;

    public PropertyObj(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getPropertyValueEntries.
     */
    public void setPropertyValueEntries(List<PropertyMemObj> propertyValueEntries) {
        this.propertyValueEntries = propertyValueEntries;
    }
}
