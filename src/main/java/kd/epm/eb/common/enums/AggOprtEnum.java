/*
 * The signs are strings, not ints, so they must be compared with equals against a stored aggoprt
 * value.
 */
package kd.epm.eb.common.enums;

/**
 * 成员向父成员汇总的方式（成员的 aggoprt）：1 加，3 乘，5 不汇总
 */
public enum AggOprtEnum {

    ADD("1"),
    MULTI("3"),
    SKIP("5");

    private final String sign;

    AggOprtEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
