/*
 * The lower-case numbers are the strings Calculator.calc compares against; ACTUAL is derived there
 * from occupation plus execution.
 */
package kd.epm.eb.control.calc.eums;

/**
 * 余额的取数类型
 */
public enum CalculatorTypeEnum {

    ACTUAL("actual"),
    BUDGET("budget"),
    OCCUPATION("occupation"),
    EXECUTE("execute");

    private final String number;

    CalculatorTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
