package kd.epm.eb.common.applytemplatecolumn;

/**
 * One configured column of a business-plan row table: its key (the column is "f" + key), title
 * and field type.
 */
public class BaseColumn {

    private final String key;

    private final String title;

    private final FieldTypeEnum fieldtype;

    public BaseColumn(String key, String title, FieldTypeEnum fieldtype) {
        this.key = key;
        this.title = title;
        this.fieldtype = fieldtype;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }
}
