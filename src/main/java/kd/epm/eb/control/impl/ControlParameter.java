package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.control.face.IControlParameter;

/**
 * 控制参数
 */
public class ControlParameter implements IControlParameter {

    private AbstractCalcParameter calcParameter;
    private final ControlManager controlManager = new ControlManager();
    private final DataManager dataManager = new DataManager();
    private boolean queryCentralized = true;
    private String operation;
    private String applier;
    private boolean noCtrlException;
    private boolean defaultZero;
    private boolean hasQueryActControlRule;
    private boolean notFillPeriod;
    private boolean hasQueryActControlRuleByBudOcc;
    private Map<String, BigDecimal> submitValueMap;
    private Map<String, BigDecimal> adjustValueMap;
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
        this.queryCentralized = queryCentralized;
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
        this.noCtrlException = noCtrlException;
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
        this.hasQueryActControlRule = hasQueryActControlRule;
    }

    @Override
    public void setNotFillPeriod(boolean notFillPeriod) {
        this.notFillPeriod = notFillPeriod;
    }

    @Override
    public void setHasQueryActControlRuleByBudOcc(boolean hasQueryActControlRuleByBudOcc) {
        this.hasQueryActControlRuleByBudOcc = hasQueryActControlRuleByBudOcc;
    }

    @Override
    public void setSubmitValueMap(Map<String, BigDecimal> submitValueMap) {
        this.submitValueMap = submitValueMap;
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
