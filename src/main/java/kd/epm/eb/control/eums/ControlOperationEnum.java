/*
 * Fixed operation codes with lower-case numbers for occupation, execution, return and close
 * started from plug-ins; getNumber gives the stored string.
 */
package kd.epm.eb.control.eums;

/**
 * 插件发起的预算控制操作
 */
public enum ControlOperationEnum {

    OCCUPATIONPLUGIN("occupationplugin"),
    EXECUTEPLUGIN("executeplugin"),
    RETURNPLUGIN("returnplugin"),
    CLOSEPLUGIN("closeplugin");

    private final String number;

    ControlOperationEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
