package kd.epm.eb.common.applytemplatecolumn;

/**
 * One configured column of a business-plan row table: its key (the column is "f" + key), title
 * and field type.
 */
public class BaseColumn {

    private String key;

    private String title;

    private FieldTypeEnum fieldtype;

    public BaseColumn() {
    }

    public BaseColumn(String key, String title, FieldTypeEnum fieldtype) {
        this.key = key;
        this.title = title;
        this.fieldtype = fieldtype;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }
}
