package kd.epm.eb.common.applytemplatecolumn;

/**
 * The field types a configured column may have.
 */
public enum FieldTypeEnum {
    TextField,
    EnumField,
    LongText,
    Boolean,
    IntField,
    NumberField,
    BaseDataField,
    Date
}
