/*
 * Serializable holder for one dimension's condition in a version-copy scheme, with plain getters
 * and setters and no validation.
 */
package kd.epm.eb.common.versioncopy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 版本复制方案中一个维度的条件：类型（CopyConditionTypeEnum 的编码）、维度、视图与所选成员
 */
public class VersionCopyConditionDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds a CopyConditionTypeEnum code as text; nothing checks that it is one of 0, 1 or 2.
     */
    private String type;
    private String dimNumber;
    private Long viewId;
    /**
     * Starts as an empty list, but the setter accepts null. The getter returns the live list, so
     * changes made by callers alter this object.
     */
    private List<MemberCondition> conditions = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<MemberCondition> conditions) {
        this.conditions = conditions;
    }
}
