/*
 * Mutable holder for one master-data item identified by id, number and name. The no-argument
 * constructor leaves all three null, and the three-argument one sets them in that order. It
 * defines no equals or hashCode, so two instances with the same id count as different keys in a
 * set or map.
 */
package kd.epm.eb.common.adjust;

/**
 * 调整单上的基础资料：id、编码、名称
 */
public class BasicData {

    private Long id;
    private String number;
    private String name;

    public BasicData() {
    }

    public BasicData(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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
