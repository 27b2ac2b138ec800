package kd.epm.eb.business.erp.enums;

/**
 * ERP data-fetch strategies of the distribution schemes.
 */
public enum EbStrategyEnum {

    MEMBER("member");

    private final String number;

    EbStrategyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
