/*
 * Bundle passed to the control engine: the calc object, the control and data managers, and
 * switches. Many flags have only setters on this interface, so reading them needs the implementing
 * class.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.control.impl.AbstractCalcParameter;
import kd.epm.eb.control.impl.ControlManager;
import kd.epm.eb.control.impl.DataManager;

/**
 * 交给控制引擎的参数：计算对象、控制开关和数据
 */
public interface IControlParameter {

    /**
     * The calc object is one of the AbstractCalcParameter subtypes, such as bill id, id set, entry
     * or member combination.
     */
    AbstractCalcParameter getCalcParameter();

    void setCalcParameter(AbstractCalcParameter calcParameter);

    ControlManager getControlManager();

    DataManager getDataManager();

    void setQueryCentralized(boolean queryCentralized);

    /**
     * 设置后代替计算对象带的操作
     */
    String getOperation();

    void setOperation(String operation);

    String getApplier();

    void setApplier(String applier);

    void setNoCtrlException(boolean noCtrlException);

    /**
     * 没有预算数时按 0
     */
    boolean isDefaultZero();

    void setDefaultZero(boolean defaultZero);

    void setHasQueryActControlRule(boolean hasQueryActControlRule);

    void setNotFillPeriod(boolean notFillPeriod);

    void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc);

    void setSubmitValueMap(Map<String, BigDecimal> submitValueMap);

    void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap);

    void setHasAdjustCheck(boolean hasAdjustCheck);

    /**
     * 调整检查：余额加上调整数后再判断是否超出
     */
    boolean isHasAdjustCheck();

    /**
     * 调整检查的调整数：成员组合（维度_成员，以 ! 连接）→ 调整数
     */
    Map<String, BigDecimal> getAdjustValueMap();
}
