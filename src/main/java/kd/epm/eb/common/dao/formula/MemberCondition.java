/*
 * Holds one member chosen in a condition as three strings, with a no-argument constructor and
 * setters so it can be filled field by field.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 条件中选定的一个维度成员：id、编码、名称
 */
public class MemberCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as a string, so numeric ids must be converted by the caller.
     */
    private String id;
    private String number;
    private String name;

    public MemberCondition() {
    }

    public MemberCondition(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
