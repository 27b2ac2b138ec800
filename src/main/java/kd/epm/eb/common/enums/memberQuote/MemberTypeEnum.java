package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型
 */
public enum MemberTypeEnum {
    /** 维度成员 */
    MEMBER,
    /** 业务模型 */
    BUSINESS_MODEL
}
