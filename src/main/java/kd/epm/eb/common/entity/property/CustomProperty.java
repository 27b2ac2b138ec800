/*
 * Immutable description of a custom property, paired with a mutable map of its values keyed by
 * value number.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A custom property of a dimension (eb_customproperty) and its values by number.
 */
public class CustomProperty implements Serializable {

    private final Long id;
    private final String number;
    private final String name;
    private final int dseq;
    private final String type;
    /**
     * LinkedHashMap keeps values in insertion order, so iteration follows the order callers added
     * them. A second put with the same number replaces the earlier value.
     */
    private final Map<String, CustomPropertyValue> values = new LinkedHashMap<>(16);

    public CustomProperty(Long id, String number, String name, int dseq, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dseq = dseq;
        this.type = type;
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

    public String getType() {
        return type;
    }

    /**
     * Returns the live map; callers fill it directly because no add method exists.
     */
    public Map<String, CustomPropertyValue> getValues() {
        return values;
    }
}
