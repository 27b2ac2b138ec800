/*
 * Twelve preset dimensions, each with a number, a short number and a member tree entity name.
 * getMemberTreemodelByNumber resolves a dimension number to its tree entity and falls back to the
 * shared user-defined tree.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度：编码、简码与成员树实体。自定义维度的成员都在同一个成员树实体里，按维度区分。
 */
public enum SysDimensionEnum {
    // Period comes before BudgetPeriod: callers that match keys by substring keep the last hit.
    Entity("Entity", "E", "epm_entitymembertree"),
    Account("Account", "A", "epm_accountmembertree"),
    Period("Period", "P", "epm_periodmembertree"),
    BudgetPeriod("BudgetPeriod", "BP", "epm_bperiodmembertree"),
    Year("Year", "Y", "epm_yearmembertree"),
    Version("Version", "V", "epm_versionmembertree"),
    DataType("DataType", "D", "epm_datatypemembertree"),
    Currency("Currency", "C", "epm_currencymembertree"),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree"),
    AuditTrail("AuditTrail", "AT", "epm_audittrailmembertree"),
    InternalCompany("InternalCompany", "IC", "epm_icmembertree"),
    Metric("Metric", "M", "epm_metricmembertree");

    /** 自定义维度的成员树实体 */
    private static final String USER_DEFINED_MEMBER_TREE = "epm_userdefinedmembertree";

    private final String number;
    private final String shortNumber;
    private final String memberTreemodel;

    SysDimensionEnum(String number, String shortNumber, String memberTreemodel) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * 按维度编码取成员树实体，非预置维度取自定义维度的成员树实体
     */
    public static String getMemberTreemodelByNumber(String number) {
        for (SysDimensionEnum dimension : values()) {
            // Matching uses exact, case-sensitive equals. "Account" gives epm_accountmembertree,
            // but "account", null or a custom dimension number all fall through to the
            // user-defined tree.
            if (dimension.number.equals(number)) {
                return dimension.memberTreemodel;
            }
        }
        // Because of this fallback the method never returns null, so callers cannot tell an
        // unknown number from a custom dimension by the result alone.
        return USER_DEFINED_MEMBER_TREE;
    }
}
