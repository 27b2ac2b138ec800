/*
 * Implements IControlParameter as a plain holder for the calculation input, operation, applier,
 * default-zero flag and adjust-check values. The ControlManager and DataManager are created with
 * the parameter and never replaced, so callers configure them through their getters. Fields keep
 * whatever was last set; none is validated or copied.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.control.face.IControlParameter;

/**
 * 控制参数（是否集中查询、不抛控制异常、查询实际控制规则、不补期间、按预算占用查询实际控制规则的标记和提交数无人读取，不保存）
 */
public class ControlParameter implements IControlParameter {

    private AbstractCalcParameter calcParameter;
    /**
     * Final and created here, so every getControlManager call returns the same instance and
     * switches set on it stay with this parameter.
     */
    private final ControlManager controlManager = new ControlManager();
    /**
     * Same rule as the control manager: one DataManager per parameter, filled in place through
     * getDataManager.
     */
    private final DataManager dataManager = new DataManager();
    private String operation;
    private String applier;
    /**
     * False unless set.
     */
    private boolean defaultZero;
    /**
     * Adjust values keyed by member combination; null until setAdjustValueMap is called, and held
     * by reference as given.
     */
    private Map<String, BigDecimal> adjustValueMap;
    /**
     * False until setHasAdjustCheck is called.
     */
    private boolean hasAdjustCheck;

    @Override
    public AbstractCalcParameter getCalcParameter() {
        return calcParameter;
    }

    @Override
    public void setCalcParameter(AbstractCalcParameter calcParameter) {
        this.calcParameter = calcParameter;
    }

    @Override
    public ControlManager getControlManager() {
        return controlManager;
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }

    @Override
    public void setQueryCentralized(boolean queryCentralized) {
    }

    @Override
    public String getOperation() {
        return operation;
    }

    @Override
    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String getApplier() {
        return applier;
    }

    @Override
    public void setApplier(String applier) {
        this.applier = applier;
    }

    @Override
    public void setNoCtrlException(boolean noCtrlException) {
    }

    @Override
    public boolean isDefaultZero() {
        return defaultZero;
    }

    @Override
    public void setDefaultZero(boolean defaultZero) {
        this.defaultZero = defaultZero;
    }

    @Override
    public void setHasQueryActControlRule(boolean hasQueryActControlRule) {
    }

    @Override
    public void setNotFillPeriod(boolean notFillPeriod) {
    }

    @Override
    public void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc) {
    }

    @Override
    public void setSubmitValueMap(Map<String, BigDecimal> submitValueMap) {
    }

    @Override
    public void setAdjustValueMap(Map<String, BigDecimal> adjustValueMap) {
        this.adjustValueMap = adjustValueMap;
    }

    @Override
    public void setHasAdjustCheck(boolean hasAdjustCheck) {
        this.hasAdjustCheck = hasAdjustCheck;
    }

    @Override
    public boolean isHasAdjustCheck() {
        return hasAdjustCheck;
    }

    @Override
    public Map<String, BigDecimal> getAdjustValueMap() {
        return adjustValueMap;
    }
}
