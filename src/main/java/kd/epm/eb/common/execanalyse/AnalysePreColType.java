/*
 * Preset column types for execution analysis. Each has a number used as the column type code, a
 * controlRefCol flag and a checkPerm flag, and getColByNumber maps a number back to its constant.
 * checkPerm is true for the five raw amounts, the three adjust columns, control_occupy and
 * control_execute. controlRefCol is true for the five control_ columns other than control_balance.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 执行分析的预置列类型。controlRefCol：取自控制余额的列；checkPerm：按维度成员权限校验的列。
 */
public enum AnalysePreColType {
    // 预算数
    BUDGET("budget", false, true),
    // 占用数
    OCCUPY("occupation", false, true),
    // 执行数
    EXECUTE("execute", false, true),
    // 期初实际数
    INIT_ACTUAL("initactual", false, true),
    // 预算占用
    BUD_OCCUPY("budoccupy", false, true),
    // 实际数 = 占用 + 执行 + 期初实际
    ACTUAL("actual", false, false),
    // 余额 = 预算 - 占用 - 执行 - 期初实际 - 预算占用
    BALANCE("balance", false, false),
    // 执行率 = 实际数 / 预算数
    BUD_ACT_RATE("budactrate", false, false),
    // 控制余额
    CONTROL_BALANCE("control_balance", false, false),
    // 控制方式
    CONTROL_TYPE("controltype", true, false),
    // 控制执行率
    CONTROL_BUD_ACT_RATE("control_budactrate", true, false),
    // 控制实际数
    CONTROL_ACTUAL("control_actual", true, false),
    // 控制占用数
    CONTROL_OCCUPY("control_occupy", true, true),
    // 控制执行数
    CONTROL_EXECUTE("control_execute", true, true),
    // 总调整
    TOTAL_ADJUST("totaladjust", false, true),
    // 总调整-调整
    TOTAL_ADJUST_ADJUST("totaladjust_adjust", false, true),
    // 总调整-调剂
    TOTAL_ADJUST_ADJPST("totaladjust_adjpst", false, true);

    private final String number;
    private final boolean controlRefCol;
    private final boolean checkPerm;

    AnalysePreColType(String number, boolean controlRefCol, boolean checkPerm) {
        this.number = number;
        this.controlRefCol = controlRefCol;
        this.checkPerm = checkPerm;
    }

    public String getNumber() {
        return number;
    }

    public boolean getControlRefCol() {
        return controlRefCol;
    }

    public boolean getCheckPerm() {
        return checkPerm;
    }

    public static AnalysePreColType getColByNumber(String number) {
        for (AnalysePreColType type : values()) {
            // Matching is exact and case-sensitive: "budget" gives BUDGET while "Budget", null or
            // an unknown code return null.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
