/*
 * Codes 0, 1 and 2 are the strings held in the type field of VersionCopyConditionDto.
 */
package kd.epm.eb.common.versioncopy;

/**
 * 版本复制的条件类型：公共条件（源与目标相同）、源条件、目标条件
 */
public enum CopyConditionTypeEnum {
    NORMAL("0"),
    SRC("1"),
    TAR("2");

    private final String code;

    CopyConditionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
