// Stand-in for the host platform's entity property: a field name, its column, its kind.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;
    private String column;
    private String kind;
    private String refEntity;
    private DynamicObjectType entryType;
    private Object defaultValue;

    public DynamicProperty(String name, String column, String kind, String refEntity) {
        this.name = name;
        this.column = column;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /** The referenced entity of a reference field, else null. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
        this.kind = "long";
    }

    /** The row type of an entry (or multi-reference) field, else null. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    /** The field's default value from the metadata, else null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
