package kd.epm.eb.common.enums;

/**
 * How an approval bill is audited (eb_approvebill.audittype).
 */
public enum AuditTypeEnum {

    LOCAL("1");

    private final String type;

    AuditTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
