/*
 * Read-only view of one member combination's budget, occupation, execution and available balance,
 * with variants for adjustment checks. By the stated contract, balance is budget minus occupation
 * and execution, so 100, 30 and 20 give 50. Calculator reads budget, occupation and execute
 * through this interface.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Date;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BizModel;

/**
 * 一个维度成员组合在其控制方式下的预算余额
 */
public interface IBudgetBalance {

    BgControlSetting getSetting();

    BizModel getBizModel();

    /**
     * 成员组合中某维度的成员，没有时为空
     */
    Member getMember(boolean isBudget, String dimNumber);

    /**
     * 完整期间编码：体系为"年_期间"，经营预算为预算期间
     */
    String getFullPeriodNumber(boolean isBudget);

    Date getBizTime();

    /**
     * 控制期间内的预算数，没有数据时为空
     */
    BigDecimal getBudget();

    /**
     * 控制期间内的占用数，没有占用时为空
     */
    BigDecimal getOccupation();

    /**
     * 控制期间内的执行数，没有执行时为空
     */
    BigDecimal getExecute();

    /**
     * 可用余额：预算数减占用数和执行数
     */
    BigDecimal getBalance();

    /**
     * 调整检查：预算数加上落在本余额内的调整数
     */
    BigDecimal getAdjustCheckBudget();

    /**
     * 调整检查：可用余额加上落在本余额内的调整数
     */
    BigDecimal getAdjustCheckBalance();

    /**
     * 调整检查：调减后可用余额小于 0
     */
    boolean getAdjustCheckBeyond();

    /**
     * Each default accessor routes through getMember with a SysDimensionEnum number, so an
     * implementation only needs getMember to support them.
     */
    default Member getVersion(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Version.getNumber());
    }

    default Member getCurrency(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Currency.getNumber());
    }

    default Member getAccount(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Account.getNumber());
    }

    /**
     * Org unit maps to the Entity dimension.
     */
    default Member getOrgUnit(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Entity.getNumber());
    }

    default Member getYear(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Year.getNumber());
    }

    default Member getPeriod(boolean isBudget) {
        return getMember(isBudget, SysDimensionEnum.Period.getNumber());
    }
}
