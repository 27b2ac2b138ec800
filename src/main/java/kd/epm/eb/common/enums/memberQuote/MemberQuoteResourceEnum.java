package kd.epm.eb.common.enums.memberQuote;

/**
 * 引用成员的资源类型
 */
public enum MemberQuoteResourceEnum {
    /** 版本复制方案 */
    VersionCopy
}
