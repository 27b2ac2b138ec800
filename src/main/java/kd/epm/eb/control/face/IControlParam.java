package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.List;

/**
 * 参与控制计算的成员组合
 */
public interface IControlParam extends IBudgetBalance {

    boolean isEbByModel();

    /**
     * 控制方式是否累计
     */
    boolean isAddup();

    /**
     * 控制方式是否按月累计
     */
    boolean isMonthAddUp();

    /**
     * 计算实际数一侧覆盖的期间，之后由 getHasActualPeriods 取得
     */
    void calcHasPeriods();

    /**
     * 预算数一侧的期间：[年, 期间, "true"]
     */
    List<List<String>> getBgPeriod();

    /**
     * 实际数一侧的期间：[年, 期间, "true"]
     */
    List<List<String>> getAcPeriod();

    /**
     * calcHasPeriods 之前为空
     */
    Collection<String> getHasActualPeriods();

    /**
     * 数据 key："体系id!维度_成员!..."
     */
    String getMemberKeyByBudget();

    void setBalanceCheckPrecision(int precision);

    void setBalanceCheckOccupation(Boolean occupation);
}
