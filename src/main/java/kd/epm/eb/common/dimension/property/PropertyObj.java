package kd.epm.eb.common.dimension.property;

/**
 * A custom property of a dimension.
 */
public class PropertyObj {

    private Long id;

    private String name;

    private String number;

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
}
